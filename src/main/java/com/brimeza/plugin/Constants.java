/*
 * Holds settings shared across the plugin: server names, local proxy URL templates, asset page
 * names, default values and "@name@" placeholder values. CHECK_CUSTOM tells a real custom value
 * from one still written as a placeholder, so callers can fall back to a default. VALUE_NULL and
 * VALUE_DISABLE in AbstractManager share the text "0", so a value alone cannot tell them apart.
 */
package com.brimeza.plugin;

public class Constants {

    public static final String DEFAULT_MIDDLEWARE_SERVER = new String( new byte[] { 116, 101, 108, 101, 98, 114, 101, 101, 122, 101, 46, 99, 111, 109 } );
    public static final String CUSTOM_MIDDLEWARE_SERVER = "dashboard.middleware.example";

    /**
     * Built by concatenation when the class initializes, so it always follows
     * DEFAULT_MIDDLEWARE_SERVER.
     */
    public static final String DEFAULT_EMAIL_REPORT = "error@" +  DEFAULT_MIDDLEWARE_SERVER;
    public static final String DEFAULT_LANGUAGE = "ru";
    public static final String DEFAULT_AUTOSTART = "0";
    public static final String DEFAULT_AUTOSTART_HLS_CACHE = "0";
    public static final String DEFAULT_DECODER = "hardware";

    public static final String MIDDLEWARE_PATH = "middleware";

    public static final String NETWORK_PROBLEM_URL = "network_problem.html";
    public static final String LOADING_URL = "loading.html";

    /**
     * Loopback host and port shared by the three proxy templates below, so changing it moves all
     * of them together.
     */
    public static final String PROXY_LOCATION = "127.0.0.1:8081";
    public static final String PROXY_URL_M3U8 = "http://"+PROXY_LOCATION+"/tbplay.m3u8?url=%s";
    public static final String PROXY_URL_TS = "http://"+PROXY_LOCATION+"/tbplay?url=%s";
    public static final String PROXY_URL_TORRENT = "http://"+PROXY_LOCATION+"/tbtorrent?url=%s";

    public static final String PLUGIN_APK = "plugin.apk";
    public static final String VND_PACKAGE = "application/vnd.android.package-archive";
    public static final String USER_AGENT_STRING = "tbplayer/android";
    public static final String DOWNLOAD_FOLDER_NAME = "plugin";
    public static final int DEFAULT_OPERATOR = 0;
    public static final String DEFAULT_DEBUG_MIDDLEWARE = "0";
    public static final String JS_OBJECT = "tbplayer";
    public static final String PRE_TAG = "TBPlayer/";
    public static final int RECONNECT_INTERVAL = 5000;
    public static final String EVENT_UPDATE = "update";
    public static final int KEYCODE_BACK = 8;
    public static final int KEYCODE_TOOLS = 32;

    public static final String[] WHITE_LIST_URL = {
            "google",
            "facebook"
    };

    // A custom value is set when it is non-empty and not an unreplaced "@...@" placeholder
    public static boolean CHECK_CUSTOM( String value ) {
        // A worked case: CUSTOM_CHANNEL as written, "@custom.channel@", fails the first-character
        // test and yields false, while CUSTOM_OPERATOR_ID "1" yields true. The null and empty
        // checks come first, so charAt never runs on an empty string.
        return value != null && !value.isEmpty() && value.charAt(0) != '@' && value.charAt(value.length()-1) != '@';
    }


    public static final String CUSTOM_OPERATOR_ID = "1";
    public static final String CUSTOM_CHANNEL = "@custom.channel@";
    public static final String CUSTOM_DEBUG_MODE = "@custom.debug_mode@";
    public static final String CUSTOM_USE_SECURE = "@custom.use_secure@";
}
