/*
 * Sets up the permission library's shared state once, when the process starts.
 */
package com.lanmetia.graticule;

import android.app.Application;

public class GraticuleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        com.karumi.dexter.b.a(this);
    }
}
