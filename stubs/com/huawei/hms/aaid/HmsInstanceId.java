// Stand-in for Huawei's push SDK (not on Maven Central): the token comes from the app's package and appId.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Built locally here without throwing; the SDK's getToken blocks on a request and can throw
     * ApiException.
     */
    public String getToken(String appId, String scope) {
        return scope + "-" + appId + "-" + context.getPackageName();
    }
}
