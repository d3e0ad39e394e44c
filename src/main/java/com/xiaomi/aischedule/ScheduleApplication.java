/*
 * Sets up shared state when the process starts, before any screen or the widget runs.
 */
package com.xiaomi.aischedule;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import account.MiAccountApi;

/**
 * Starts what every entry point (a screen, the widget) needs before it runs.
 */
public class ScheduleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: AppConfig and ApiPaths read resources through Utils.getApp.
        Utils.init(this);
        // The client id and secret come from string resources.
        MiAccountApi.getInstance().init(getString(R.string.account_client_id),
                getString(R.string.account_client_secret));
    }
}
