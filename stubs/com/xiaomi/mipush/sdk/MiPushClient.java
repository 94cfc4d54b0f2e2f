// Stand-in for Xiaomi's push SDK (not on Maven Central): the ID comes from the app's package and keys.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        // Sets the ID at once here; in the SDK, registration finishes later and getRegId gives
        // null until then.
        regId = "mi-" + appId + "-" + appKey + "-" + context.getPackageName();
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
