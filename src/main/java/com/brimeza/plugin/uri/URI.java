/*
 * Splits an address by cutting parts off its end in a fixed order: the fragment after the first
 * '#', the parameters after the first '?', the scheme before "://", and then the location up to
 * the first '/'. Parameters stay as raw name=value strings in their original order. Values are
 * decoded only when read and encoded only when added. toString joins the parts back in that order.
 */
package com.brimeza.plugin.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An address split into scheme, location (host with its port), path, query parameters and
 * fragment, so that parameters and the location can be changed and the rest is given back as it
 * came.
 */
public class URI {
    private String mScheme = "";
    private String mLocation = "";
    private String mPath = "";
    private final List<String> mParams = new ArrayList<>();
    private String mFragment = null;

    public static URI parse(String str) {
        URI uri = new URI();
        int index = str.indexOf('#');
        if (index >= 0) {
            // Cut first, so that a '?' or '/' inside the fragment is not read as a query or a
            // path.
            uri.mFragment = str.substring(index + 1);
            str = str.substring(0, index);
        }
        index = str.indexOf('?');
        if (index >= 0) {
            // Empty pieces, as in "?a=1&&b=2" or from a trailing '&', are dropped. A bare "?"
            // therefore leaves no parameters, and toString then writes no '?'.
            for (String param : str.substring(index + 1).split("&")) {
                if (!param.isEmpty()) {
                    uri.mParams.add(param);
                }
            }
            str = str.substring(0, index);
        }
        // Without "://" the scheme stays empty. For example, "host:80/x" gives location "host:80"
        // and path "/x".
        index = str.indexOf("://");
        if (index >= 0) {
            uri.mScheme = str.substring(0, index);
            str = str.substring(index + 3);
        }
        index = str.indexOf('/');
        uri.mLocation = index >= 0 ? str.substring(0, index) : str;
        // The path keeps its leading '/', so toString can append it straight after the location.
        uri.mPath = index >= 0 ? str.substring(index) : "";
        return uri;
    }

    public String scheme() {
        return mScheme;
    }

    public String path() {
        return mPath;
    }

    public String location() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    private static String name(String param) {
        int index = param.indexOf('=');
        // A parameter without '=', such as "flag", is all name, and value() then gives an empty
        // string.
        return index >= 0 ? param.substring(0, index) : param;
    }

    private static String value(String param) {
        int index = param.indexOf('=');
        try {
            // URLDecoder also turns '+' into a space. Every Java platform must support UTF-8.
            return index >= 0 ? URLDecoder.decode(param.substring(index + 1), "UTF-8") : "";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private int find(String name) {
        for (int i = 0; i < mParams.size(); i++) {
            // Names are compared exactly and undecoded. When a name repeats, the first match wins.
            if (name(mParams.get(i)).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String getQuery(String name, String defValue) {
        int index = find(name);
        return index >= 0 ? value(mParams.get(index)) : defValue;
    }

    /**
     * Takes the first parameter of that name out of the address and gives its value.
     */
    public String popQuery(String name, String defValue) {
        int index = find(name);
        // For "?a=1&b=2&a=3", popQuery("a", d) gives "1" and leaves "b=2&a=3".
        return index >= 0 ? value(mParams.remove(index)) : defValue;
    }

    public void addParam(String name, String value) {
        try {
            // Only the value is encoded. A parameter of the same name that is already present is
            // kept, so getQuery still finds the earlier one.
            mParams.add(name + "=" + URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!mScheme.isEmpty()) {
            sb.append(mScheme).append("://");
        }
        sb.append(mLocation).append(mPath);
        for (int i = 0; i < mParams.size(); i++) {
            // The first parameter gets '?' and every later one gets '&'.
            sb.append(i == 0 ? '?' : '&').append(mParams.get(i));
        }
        // A fragment that was present but empty, as in "x#", still writes '#'. Null means the
        // address had no '#'.
        if (mFragment != null) {
            sb.append('#').append(mFragment);
        }
        return sb.toString();
    }
}
