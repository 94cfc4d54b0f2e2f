/*
 * Starts vendor push setup each time the process creates its Application.
 */
package com.fenririx.techqun;

import android.app.Application;

public class TechqunApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VendorPushBootstrap.start(this);
    }
}
