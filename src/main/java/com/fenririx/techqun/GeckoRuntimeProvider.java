/*
 * Keeps one GeckoRuntime per process: get is synchronized, so the first caller on any thread
 * builds it from the application context and every later caller shares that object.
 */
package com.fenririx.techqun;

import android.content.Context;

import org.mozilla.geckoview.GeckoRuntime;

final class GeckoRuntimeProvider {
    private static GeckoRuntime runtime;

    private GeckoRuntimeProvider() {}

    /** The app's one GeckoRuntime, created on first use and kept. */
    static synchronized GeckoRuntime get(Context context) {
        if (runtime == null) runtime = GeckoRuntime.create(context.getApplicationContext());
        return runtime;
    }
}
