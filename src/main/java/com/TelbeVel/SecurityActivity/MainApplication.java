/*
 * Stores the application context in a static field during onCreate; getAppContext returns null
 * until the application has been created.
 */
package com.TelbeVel.SecurityActivity;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
