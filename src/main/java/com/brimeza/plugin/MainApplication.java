/*
 * Keeps the application context in a static field once onCreate runs, so code without a Context
 * can reach it and the default shared preferences.
 */
package com.brimeza.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {
    /**
     * Null until onCreate runs, and both static getters depend on it being set by then.
     */
    private static Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * The default preferences, the same ones that Preference.getAutostart(Context) reads.
     */
    public static SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
