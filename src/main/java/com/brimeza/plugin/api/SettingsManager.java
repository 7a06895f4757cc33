/*
 * Exposes stored preferences to the page as a key-value store backed by Preference, and methods
 * lists whatever Preference.getAll returns.
 */
package com.brimeza.plugin.api;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.utils.Preference;

public class SettingsManager extends AbstractManager {
    public static final String NAME = "settings";

    public String name() {
        return NAME;
    }

    @Override
    public boolean has(String param, String value) {
        // Both null asks whether the manager exists at all; an empty param, or a null param with a
        // value, gives false.
        if( param == null && value == null) return true;
        if( param != null && !param.isEmpty())
            return Preference.getSetting(param,null) != null;

        return false;
    }


    public String[] methods() {
        return Preference.getAll();
    }


    @Override
    public String get(String param, String defValue) {
        if( param == null || param.isEmpty()) return "";

        if( defValue == null )
            return Preference.getSetting(param, "");

        return Preference.getSetting(param,defValue);
    }

    @Override
    public void set(String param, String value) {
        // A null value deletes the key; a null param is ignored.
        if( param != null && value != null)
            Preference.setSetting(param,value);
        else if(param != null)
            Preference.removeSetting(param);
    }
}
