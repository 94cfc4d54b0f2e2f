// Stand-in for OPPO's push SDK (not on Maven Central): the ID comes from the app's package and keys.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    private static Context context;

    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context;
    }

    /**
     * True here once init has run, on any device; the SDK checks whether the device supports its
     * push.
     */
    public static boolean isSupportPush() {
        return context != null;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        callback.onRegister(0, "oppo-" + appKey + "-" + appSecret + "-" + context.getPackageName());
    }
}
