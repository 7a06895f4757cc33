/*
 * Reports the device's connection type as a short string and pushes changes to a named callback.
 * get("type") reads the active network from ConnectivityManager. A broadcast receiver, registered
 * in resume() and removed in pause(), classifies the NetworkInfo carried by each connectivity
 * broadcast. Both paths share getType(NetworkInfo). It maps Wi-Fi and WiMAX to "wifi", mobile
 * subtypes to "2g", "3g", "4g" or "unknown", and Ethernet to "ethernet". Any other connected type
 * gives its lowercased type name, and no connection gives "none". resume() and pause() must
 * alternate, because unregistering a receiver that is not registered throws.
 */
package com.brimeza.plugin.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brimeza.plugin.AbstractManager;

import java.util.Arrays;

public class NetworkManager extends AbstractManager {
    public static final String NAME = "network";
    public static final String METHOD_TYPE = "type";
    public static final String METHOD_CALLBACK = "callback";
    public static final String[] METHODS = {METHOD_TYPE, METHOD_CALLBACK};

    private final Context mContext;

    /**
     * Holds the callback name set through set("callback"); a null or empty value turns off change
     * events.
     */
    private String mEvent = null;

    private final IntentFilter mIntentFilter;
    private final BroadcastReceiver mReceiver;

    public NetworkManager(Context context) {
        mContext = context;
        // The filter and receiver are built once, so the same receiver object can be registered
        // and unregistered on every resume/pause cycle.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The info comes from the broadcast extra rather than a new query, so the
                    // event describes the network that this broadcast concerns.
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // An event is sent only when there is both a callback name and a callback
                    // target, but the change is logged either way.
                    if (!TextUtils.isEmpty(mEvent) && getCallback() != null) {
                        getCallback().jsFunction(mEvent, getType(info));
                    }
                    Log.d(NAME, "Network is changed: " + getType(info));
                }
            }
        };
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
        return (name == null || Arrays.asList(METHODS).contains(name));
    }

    private String getType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and getType turns
        // that into "none".
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return getType(info);
    }

    private String getType(NetworkInfo info) {
        String type = "none";
        // Missing or disconnected info keeps the "none" default.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) {
                //wifi
                type = "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype decides the generation. For example, NETWORK_TYPE_HSPAP yields "3g",
                // LTE yields "4g", and any unlisted subtype falls to "unknown".
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    //2g
                    type = "2g";
                    break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    //3g
                    type = "3g";
                    break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    //4g
                    type = "4g";
                    break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        type = "unknown";
                        break;
                }
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                type = "ethernet";
            } else {
                // Other connected types fall back to the platform type name in lower case; for
                // example, "VPN" becomes "vpn".
                type = info.getTypeName().toLowerCase();
            }
        }
        return type;
    }

    @Override
    public String get(String name, String data) {
        if (name == null) {
            return null;
        }

        if (name.equals(METHOD_CALLBACK)) {
            // A null callback is reported as an empty string, so this method always returns text.
            return mEvent == null ? "" : mEvent;
        }
        if (name.equals(METHOD_TYPE)) {
            return getType();
        }

        return null;
    }

    @Override
    public void set(String name, String data) {
        if (name == null) {
            return;
        }

        if (name.equals(METHOD_CALLBACK)) {
            // Null data is accepted here and clears the callback.
            mEvent = data;
        }
    }

    public void resume() {
        // Call this once before each pause(), because pause() throws IllegalArgumentException for
        // a receiver that is not registered.
        mContext.registerReceiver(mReceiver, mIntentFilter);
    }

    public void pause() {
        mContext.unregisterReceiver(mReceiver);
    }
}
