// Stand-in for GeckoView's GeckoRuntime (GeckoView is not on Maven Central); no browser engine behind it.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private GeckoRuntime() {}

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }
}
