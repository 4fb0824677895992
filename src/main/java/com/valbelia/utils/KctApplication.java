/*
 * Publishes the running Application in a static field and starts VideoServer when the process
 * starts.
 */
package com.valbelia.utils;

import android.app.Application;

public class KctApplication extends Application {

    public static KctApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        VideoServer.launcher();
    }
}
