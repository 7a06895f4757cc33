/*
 * Wraps SharedPreferences access for the app's settings, logging each read and write at debug
 * level. Most methods use the instance returned by MainApplication.getPreference(), while the
 * overloads taking a SharedPreferences or a Context read from the one given. Named getters fix a
 * key and a default from Constants, and boolean settings are stored as strings where "1" means
 * true. Writes use apply, so the in-memory value changes at once and the disk write follows
 * asynchronously.
 */
package com.brimeza.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brimeza.plugin.Constants;
import com.brimeza.plugin.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Preference {
    private static final String TAG = "TBPlayer/Preference";

    /**
     * Writes value only when key has no string value yet, and returns true exactly in that case,
     * so an existing setting is never overwritten.
     */
    public static boolean checkSetting(String key, String value) {
        Log.d(TAG, "checkSetting key = " + key + ", defValue = " + value);
        String current = MainApplication.getPreference().getString(key, null);
        if(current == null) {
            setSetting(key, value);
        }
        return current == null;
    }

    /**
     * Returns only the keys, in the map's iteration order, without their values.
     */
    public static String[] getAll() {
        Map<String, ?> map = MainApplication.getPreference().getAll();
        List<String> list = new ArrayList<>();
        for(String key : map.keySet()) {
            list.add(key);
        }
        return list.toArray(new String[list.size()]);
    }

    public static boolean getAutostart() {
        // Any stored value other than "1", such as "true", reads as false.
        return getSetting("autostart", Constants.DEFAULT_AUTOSTART).equals("1");
    }

    /**
     * Reads the context's default shared preferences directly, so it does not depend on
     * MainApplication.getPreference().
     */
    public static boolean getAutostart(Context context) {
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return getSetting(sPreferences, "autostart", Constants.DEFAULT_AUTOSTART).equals("1");
    }

    public static boolean getAutostartHLSCache() {
        return getSetting("autostart_hls_cache", Constants.DEFAULT_AUTOSTART_HLS_CACHE).equals("1");
    }

    public static boolean getDebugMode() {
        return getSetting("debug", Constants.DEFAULT_DEBUG_MIDDLEWARE).equals("1");
    }

    public static String getDecoder() {
        return getSetting("decoder", Constants.DEFAULT_DECODER);
    }

    public static String getLanguage() {
        return getSetting("language", Constants.DEFAULT_LANGUAGE);
    }

    /**
     * The operator is stored as an int, and reading a key saved as a string with getInt throws
     * ClassCastException, so it must be written through setOperatorID or the int setSetting.
     */
    public static int getOperatorID() {
        return getSetting("operator", Constants.DEFAULT_OPERATOR);
    }

    public static String getOrientation() {
        // There is no default, so this returns null when orientation was never set.
        return getSetting("orientation", null);
    }

    public static String getReportEmail() {
        return getSetting("reportEmail", Constants.DEFAULT_EMAIL_REPORT);
    }

    public static int getSetting(SharedPreferences sPreferences, String key, int defValue) {
        int value = sPreferences.getInt(key, defValue);
        Log.d(TAG, "getSetting key = " + key + ", def = " + defValue + ", value = " + value);
        return value;
    }

    public static int getSetting(String key, int defValue) {
        return getSetting(MainApplication.getPreference(), key, defValue);
    }

    public static String getSetting(SharedPreferences sPreferences, String key, String defValue) {
        String value = sPreferences.getString(key, defValue);
        Log.d(TAG, "getSetting key = " + key + ", def = " + defValue + ", value = " + value);
        return value;
    }

    public static String getSetting(String key, String defValue) {
        return getSetting(MainApplication.getPreference(), key, defValue);
    }

    public static void removeSetting(String key) {
        SharedPreferences sPreferences = MainApplication.getPreference();
        // apply schedules the write; removing a key that is not present has no effect.
        sPreferences.edit().remove(key).apply();
    }

    public static void setOperatorID(int id) {
        setSetting("operator", id);
    }

    public static void setSetting(String key, int value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);
        SharedPreferences.Editor ed = MainApplication.getPreference().edit();
        ed.putInt(key, value);
        ed.apply();
    }

    public static void setSetting(String key, String value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);
        SharedPreferences.Editor ed = MainApplication.getPreference().edit();
        ed.putString(key, value);
        ed.apply();
    }
}
