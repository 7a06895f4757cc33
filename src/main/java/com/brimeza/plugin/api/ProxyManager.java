/*
 * Exposes the local proxy's statistics and controls to the page under the name proxy, passing each
 * call straight to static ProxyService methods. get, has and set each check ProxyService.isLoaded
 * first, so while the proxy is not loaded has returns false, get returns an empty string and set
 * does nothing.
 */
package com.brimeza.plugin.api;

import android.text.TextUtils;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.ProxyService;

import java.util.Arrays;

public class ProxyManager extends AbstractManager {
    public static final String NAME = "proxy";
    public static final String METHOD_AVERAGE = "average";
    public static final String METHOD_BANDWIDTHS = "bandwidths";
    public static final String METHOD_ERRORS = "errors";
    public static final String METHOD_CHUNKS = "chunks";
    public static final String METHOD_BUFFER_MAX = "buffer_max";
    public static final String METHOD_BUFFER_CURRENT = "buffer_current";
    public static final String METHOD_BANDWIDTH = "bandwidth";
    public static final String METHOD_CLEAR = "clear";
    public static final String METHOD_CACHE = "cache";
    public static final String METHOD_IGNORE_QUERYS = "ignoreQuerys";
    public static final String METHOD_VERSION_NAME = "version_name";
    public static final String METHOD_VERSION_CODE = "version_code";
    public static final String METHOD_PREPARE = "prepare";
    public static final String METHOD_STOP_PREPARE = "stopPrepare";
    public static final String METHOD_REMOVE_PREPARE = "removePrepare";

    /**
     * has accepts only names listed here, so a new METHOD_ constant must also be added to this
     * array.
     */
    public static final String[] METHODS = {METHOD_AVERAGE, METHOD_BANDWIDTHS,
            METHOD_ERRORS, METHOD_CHUNKS, METHOD_BUFFER_MAX, METHOD_BUFFER_CURRENT,
            METHOD_BANDWIDTH, METHOD_CLEAR, METHOD_CACHE, METHOD_IGNORE_QUERYS,
            METHOD_VERSION_NAME, METHOD_VERSION_CODE, METHOD_PREPARE, METHOD_STOP_PREPARE,
            METHOD_REMOVE_PREPARE
    };

    /**
     * Numbers are turned into strings with String.valueOf and JSON comes back as ProxyService
     * returns it; names with no getter here, such as clear or prepare, fall through to an empty
     * string.
     */
    public String get(String method, String args) {
        if (ProxyService.isLoaded && method != null) {
            if (method.equals(METHOD_AVERAGE)) {
                return String.valueOf(ProxyService.getAverage());
            } else if (method.equals(METHOD_BANDWIDTHS)) {
                return ProxyService.getBandwidthsJSON();
            } else if (method.equals(METHOD_ERRORS)) {
                return ProxyService.getErrorsJSON();
            } else if (method.equals(METHOD_CHUNKS)) {
                return ProxyService.getChunksJSON();
            } else if (method.equals(METHOD_BUFFER_MAX)) {
                return String.valueOf(ProxyService.getBufferMax());
            } else if (method.equals(METHOD_BUFFER_CURRENT)) {
                return String.valueOf(ProxyService.getBufferCurrent());
            } else if (method.equals(METHOD_BANDWIDTH)) {
                return String.valueOf(ProxyService.getCurrentBandwidth());
            } else if (method.equals(METHOD_VERSION_NAME)) {
                return ProxyService.getVersionName();
            } else if (method.equals(METHOD_VERSION_CODE)) {
                return String.valueOf(ProxyService.getVersionCode());
            } else if (method.equals(METHOD_CACHE)) {
                return String.valueOf(ProxyService.getCacheJSON());
            } else if (method.equals(METHOD_IGNORE_QUERYS)) {
                return ProxyService.getIgnoreQuerys();
            }
        }
        return "";
    }

    /**
     * With the proxy loaded, a null method returns true and other names must appear in METHODS;
     * without it every query returns false.
     */
    public boolean has(String method, String args) {
        if (ProxyService.isLoaded) {
            if (method != null) {
                return Arrays.asList(METHODS).contains(method);
            }
            return true;
        }
        return false;
    }

    public String[] methods() {
        return METHODS;
    }

    public String name() {
        return NAME;
    }

    /**
     * prepare and stopPrepare act on all prepares when data is null or empty and on the given item
     * otherwise; removePrepare and ignoreQuerys need non-null data and are skipped without it.
     */
    public void set(String method, String data) {
        if (ProxyService.isLoaded && method != null) {
            if (method.equals(METHOD_CLEAR)) {
                ProxyService.clearProxy();
            } else if (method.equals(METHOD_PREPARE)) {
                if (TextUtils.isEmpty(data)) {
                    ProxyService.startPrepares();
                } else {
                    ProxyService.prepareProxy(data);
                }
            } else if (method.equals(METHOD_STOP_PREPARE)) {
                if (TextUtils.isEmpty(data)) {
                    ProxyService.stopPrepares();
                } else {
                    ProxyService.stopPrepare(data);
                }
            } else if (data != null) {
                if (method.equals(METHOD_REMOVE_PREPARE)) {
                    ProxyService.removePrepare(data);
                } else if (method.equals(METHOD_IGNORE_QUERYS)) {
                    ProxyService.setIgnoreQuerys(data);
                }
            }
        }
    }
}
