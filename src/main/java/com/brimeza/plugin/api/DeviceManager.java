/*
 * Answers device and app information queries by name. get() maps each method name to a Utils call
 * and turns numeric results into strings, and set() ignores every call. An unknown or null name
 * yields an empty string rather than null.
 */
package com.brimeza.plugin.api;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.MainActivity;
import com.brimeza.plugin.utils.Utils;

import java.util.Arrays;

public class DeviceManager extends AbstractManager {

    public static final String NAME = "device";
    public static final String METHOD_BUILD = "build";
    public static final String METHOD_DEVICE_NAME = "device_name";
    public static final String METHOD_VERSION = "version";
    public static final String METHOD_DEVICE_ID = "device_id";
    public static final String METHOD_DEVICE_MAC = "device_mac";
    public static final String METHOD_SERIAL_ID = "serial_id";
    public static final String METHOD_DIAGONAL = "diagonal";
    public static final String[] METHODS = {METHOD_BUILD, METHOD_SERIAL_ID, METHOD_DEVICE_ID, METHOD_DEVICE_MAC, METHOD_DEVICE_NAME, METHOD_DIAGONAL, METHOD_VERSION};

    private final MainActivity mActivity;

    public DeviceManager(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }

    @Override
    public boolean has(String name, String data) {
        // A null name is reported as supported.
        return (name == null || Arrays.asList(METHODS).contains(name));
    }

    @Override
    public String get(String name, String data) {
        if (name == null) {
            return "";
        }

        if (name.equals(METHOD_BUILD)) {
            // The version code is numeric, so it is converted with String.valueOf; for example, a
            // code of 12 becomes "12".
            return String.valueOf(Utils.getVersionCode());
        } else if (name.equals(METHOD_DEVICE_NAME)) {
            return Utils.getDeviceName();
        } else if (name.equals(METHOD_VERSION)) {
            return Utils.getVersionName();
        } else if (name.equals(METHOD_DEVICE_ID)) {
            return Utils.getAndroidID();
        } else if (name.equals(METHOD_DEVICE_MAC)) {
            return Utils.getDeviceMAC();
        } else if (name.equals(METHOD_SERIAL_ID)) {
            return Utils.getHWID();
        } else if (name.equals(METHOD_DIAGONAL)) {
            // The activity held since construction is passed in for the screen measurement, and
            // the numeric result comes back as its string form.
            return String.valueOf(Utils.getDiagonalInches(mActivity));
        }

        return "";
    }

    @Override
    public void set(String name, String data) { }
}
