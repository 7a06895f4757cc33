/*
 * Stand-in for the AdColony SDK, which no registry serves. No ad service is rebuilt: a request is
 * filled only for a zone that AdColony.configure was given, and a shown interstitial reports that
 * it opened and closed.
 */
package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    private static final Set<String> sZones = new HashSet<>();

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        sZones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        if (!sZones.contains(zoneId)) {
            return false;
        }
        // Filled within the call; AdColony answers later.
        listener.onRequestFilled(new AdColonyInterstitial(listener));
        return true;
    }
}
