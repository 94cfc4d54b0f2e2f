// Stand-in for vivo's push SDK (not on Maven Central): the ID comes from the app's package.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private final Context context;
    private boolean on;

    private PushClient(Context context) {
        this.context = context;
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    /**
     * Does nothing here; the SDK sets up its push service when this is called.
     */
    public void initialize() {}

    public void turnOnPush(IPushActionListener listener) {
        on = true;
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return on ? "vivo-" + context.getPackageName() : null;
    }
}
