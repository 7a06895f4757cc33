/*
 * Base type for named units that JavaScriptBridge looks up by name() and drives through has, get
 * and set, each taking a method and a param string, with values passed as strings such as the
 * shared "1", "0" and "-1" constants.
 */
package com.brimeza.plugin;

public abstract class AbstractManager {
    public static final String VALUE_EMPTY = "";
    public static final String VALUE_ENABLE = "1";
    public static final String VALUE_DISABLE = "0";
    public static final String VALUE_NULL = "0";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";
    public static final String VALUE_NOT_SET = "-1";

    /**
     * Null until JavaScriptBridge.addManager registers this manager and injects the bridge's
     * callback.
     */
    private JavaScriptCallback mCallback = null;

    public JavaScriptCallback getCallback() {
        return mCallback;
    }

    public void setCallback(JavaScriptCallback callback) {
        mCallback = callback;
    }

    public abstract String name();
    public abstract String[] methods();
    public abstract boolean has(String method, String param);
    public abstract String get(String method, String param);
    public abstract void set(String method, String param);
}
