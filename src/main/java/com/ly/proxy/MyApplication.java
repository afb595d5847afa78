/*
 * Installs CrashLogHandler as the process-wide uncaught-exception handler at start-up, first
 * saving the previous handler in defaultHandler, to which the crash handler passes each exception.
 */
package com.ly.proxy;

import android.app.Application;

import app.battery.CrashLogHandler;

public class MyApplication extends Application {

    public Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this));
    }
}
