/*
 * Exposes a string-based has, get and set interface to page script and sends each call to an
 * AbstractManager registered by name. Before lookup, get and set rewrite shortcut names: an alias
 * such as "duration" becomes the method of a fixed manager, and the caller's method moves into the
 * param slot. The "init:", "settings:" and "request:" prefixes are stripped in the same way.
 * Failures never reach the page: unknown names and exceptions are logged, get returns an empty
 * string and has returns false. set("event", f) stores f, and each later "request:" call sends f
 * to the request manager inside its async JSON.
 */
package com.brimeza.plugin;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.brimeza.plugin.api.RequestManager;
import com.brimeza.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaScriptBridge {
    private static final String TAG = Constants.PRE_TAG + "JS";

    public static final String PRE_METHOD_INIT      = "init:";
    public static final String PRE_METHOD_REQUEST   = "request:";
    public static final String PRE_METHOD_SETTINGS  = "settings:";
    public static final String METHOD_INIT          = "init";
    public static final String METHOD_CONTENT       = "content";

    public static final String METHOD_CAN_SHARE = "canShare";

    /**
     * Keyed by name(); a later manager with the same name replaces the earlier one.
     */
    private final Map<String, AbstractManager> mManagers;
    private final JavaScriptCallback mCallback;

    public JavaScriptBridge(JavaScriptCallback callback) {
        mCallback = callback;
        mManagers = new HashMap<>();
    }

    public void addManager(AbstractManager manager) {
        Log.d(TAG, "Add manager " + manager.name() + ", methods " + Utils.toJSON(manager.methods()));
        // Each manager receives the bridge's callback here, so addManager must run before the
        // manager calls back into the page.
        manager.setCallback(mCallback);
        mManagers.put(manager.name(), manager);
    }

    @JavascriptInterface
    public String get(String manager) {
        // The shorter overloads pass null for the missing arguments.
        return get(manager, null, null);
    }

    @JavascriptInterface
    public String get(String manager, String method) {
        return get(manager, method, null);
    }

    @JavascriptInterface
    public String get(String manager, String method, String param) {
        // The literal text "undefined" counts as no argument.
        if (method != null && method.equals("undefined")) {
            method = null;
        }
        if (param != null && param.equals("undefined")) {
            param = null;
        }

        try {
            String result;

            // Aliases forward as get(target, alias, method). For example, get("duration", "x", p)
            // becomes get("player", "duration", "x") and reaches the player manager as
            // get("duration", "x"), so the original param p is dropped.
            if (manager.equals("build") || manager.equals("device_id") || manager.equals("device_mac")
                    || manager.equals("device_name") || manager.equals("version") || manager.equals("diagonal"))
            {
                return get("device", manager, method);
            } else if (manager.equals("fullscreen") || manager.equals("video")
                    || manager.equals("playing") || manager.equals("currentPosition")
                    || manager.equals("duration") || manager.equals("decoders")
                    || manager.equals("aspect") || manager.equals("aspectList"))
            {
                return get("player", manager, method);
            } else if (manager.equals("canFinish")) {
                return get("system", manager, method);
            } else if (manager.equals("rootList") || manager.equals("filesList")) {
                return get("files", manager, method);
            } else if (manager.equals("systemSettings")) {
                // Answered here without asking any manager.
                result = "1";
            } else if (manager.equals(METHOD_CAN_SHARE)) {
                result = "1";
            } else if (manager.startsWith(PRE_METHOD_SETTINGS)) {
                return get("settings", manager.substring(PRE_METHOD_SETTINGS.length()), method);
            } else if (manager.startsWith(PRE_METHOD_INIT)) {
                // Only the name after "init:" is forwarded, so the caller's method is dropped:
                // get("init:foo", "x") asks the player for foo with no param.
                return get("player", manager.substring(PRE_METHOD_INIT.length()));
            } else if (manager.equals(METHOD_CONTENT)) {
                // "content" maps to the request manager's "sync" method, with the caller's method
                // passed on as param.
                return get("request", "sync", method);
            } else {
                if (mManagers.containsKey(manager)) {
                    result = mManagers.get(manager).get(method, param);
                } else {
                    Log.e("TBPlayer/JS/GET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " not found!");
                    return "";
                }
            }

            // A result over 128 characters is logged as its length only, for example {300 bytes}
            // for a 300-character result.
            Log.d("TBPlayer/JS/GET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " -> " + (result.length() > 128 ? String.format("{%d bytes}", result.length()) : result));

            return result;
        } catch (Exception e) {
            Log.e("TBPlayer/JS/GET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " exception!");
            e.printStackTrace();
            return "";
        }
    }

    public String[] getManagerList() {
        // Not annotated, so page script cannot call it; the names come in HashMap order, which is
        // unspecified.
        return mManagers.keySet().toArray(new String[mManagers.size()]);
    }

    @JavascriptInterface
    public boolean has(String manager) {
        return has(manager, null, null);
    }

    @JavascriptInterface
    public boolean has(String manager, String method) {
        return has(manager, method, null);
    }

    @JavascriptInterface
    public boolean has(String manager, String method, String param) {
        // has applies no aliases or prefixes, so only directly registered names can answer true.
        if (method != null && method.equals("undefined")) {
            method = null;
        }
        if (param != null && param.equals("undefined")) {
            param = null;
        }

        try {
            if (mManagers.containsKey(manager)) {
                if (mManagers.get(manager).has(method, param)) {
                    Log.d("TBPlayer/JS/HAS", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " found.");
                    return true;
                }
            }
            Log.e("TBPlayer/JS/HAS", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " not found!");
            return false;
        } catch (Exception e) {
            Log.d("TBPlayer/JS/HAS", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " exception!");
            e.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public String managers() {
        List<String> result = new ArrayList<>();

        // Names come in HashMap order, which is unspecified.
        for (String key : mManagers.keySet()) {
            result.add(key);
        }

        return Utils.toJSON(result);
    }

    @JavascriptInterface
    public String methods(String manager) {
        // An unknown manager yields the JSON of an empty array instead of an error.
        String[] result = new String[0];

        if (mManagers.containsKey(manager)) {
            result = mManagers.get(manager).methods();
        }

        return Utils.toJSON(result);
    }

    @JavascriptInterface
    public void set(String manager) {
        set(manager, null, null);
    }

    @JavascriptInterface
    public void set(String manager, String method) {
        set(manager, method, null);
    }

    @JavascriptInterface
    public void set(String manager, String method, String param) {
        if (method != null && method.equals("undefined")) {
            method = null;
        }
        if (param != null && param.equals("undefined")) {
            param = null;
        }

        try {
            // Proxy aliases become the method and the caller's method becomes the param, as in
            // get.
            if (manager.equals("prepare") || manager.equals("removePrepare") || manager.equals("stopPrepare") || manager.equals("ignoreQuerys")) {
                set("proxy", manager, method);
            } else if (manager.equals("event")) {
                set("player", manager, method);
                // Stored after forwarding so later "request:" calls can name this function; until
                // the first "event" call it stays null.
                mJSPlayerEventFunction = method;
            } else if (manager.startsWith(PRE_METHOD_INIT)) {
                set("player", manager.substring(PRE_METHOD_INIT.length()), method);
            } else if (manager.equals("ready") || manager.equals("pause") || manager.equals("stop") || manager.equals("play")
                    || manager.equals("fullscreen") || manager.equals("video") || manager.equals("position")
                    || manager.equals("orientation") || manager.equals("aspect"))
            {
                set("player", manager, method);
            } else if (manager.equals("update") || manager.equals("clearCache") || manager.equals("canFinish") || manager.equals("sendStatus")
                        || manager.equals("alert") || manager.equals("openUrl")
                        || manager.equals("systemSettings") || manager.equals("share"))
            {
                set("system", manager, method);
            } else if (manager.startsWith(PRE_METHOD_SETTINGS)) {
                set("settings", manager.substring(PRE_METHOD_SETTINGS.length()), method);
            } else if (manager.startsWith(PRE_METHOD_REQUEST)) {
                set("request", "async", Utils.toJSON(new RequestManager.AsyncRequestJson(
                        manager.substring(PRE_METHOD_REQUEST.length()), method, mJSPlayerEventFunction
                )));
            } else {
                // Only this fallback passes the caller's param through unchanged.
                if (mManagers.containsKey(manager)) {
                    mManagers.get(manager).set(method, param);
                    Log.d("TBPlayer/JS/SET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param));
                } else {
                    Log.e("TBPlayer/JS/SET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " not found!");
                }
            }
        } catch (Exception e) {
            // Exceptions from any manager are swallowed here, so the page gets no sign that a set
            // failed.
            Log.d("TBPlayer/JS/SET", manager + " : " + (method == null ? "{null}" : method) + " " + (param == null ? "{null}" : param) + " exception!");
            e.printStackTrace();
        }
    }

    /**
     * Shared by all calls on this bridge: "event" sets it and "request:" reads it.
     */
    private String mJSPlayerEventFunction = null;

}
