/*
 * Bridges AdColony interstitial ads to a string-keyed get/set interface. set("callback", name)
 * stores a callback name, set("show", ...) plays the interstitial that loaded most recently, and
 * get("callback") returns the stored name. The constructor configures the SDK with the app and
 * zone ids. resume() requests a new interstitial when none is held or the held one has expired,
 * and the listener stores each filled ad in the shared ad field so show() can use it. Opened,
 * closed and filled events go through getCallback().jsFunction on the UI thread, but only while a
 * callback name is set.
 */
package com.brimeza.plugin.api;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.brimeza.plugin.AbstractManager;

import java.util.Arrays;

public class AdColonyManager extends AbstractManager {

    public static final String NAME = "adcolony";
    public static final String METHOD_CALLBACK = "callback";
    public static final String METHOD_SHOW = "show";
    /**
     * These are the names has() accepts; has() also accepts a null name.
     */
    public static final String[] METHODS = {METHOD_SHOW, METHOD_CALLBACK};

    private static final String APP_ID = "";
    private static final String ZONE_ID = "";

    private final Activity mActivity;
    private String mCallback = "";
    private AdColonyInterstitial ad;
    private AdColonyAdOptions ad_options;

    public AdColonyManager(Activity activity) {
        mActivity = activity;

        // Unless both ids are non-empty, the SDK is not configured and ad_options stays null.
        if (APP_ID.isEmpty() || ZONE_ID.isEmpty()) {
            return;
        }

        AdColony.configure(activity, new AdColonyAppOptions(), APP_ID, ZONE_ID);
        AdColonyUserMetadata metadata = new AdColonyUserMetadata();
        ad_options = new AdColonyAdOptions().setUserMetadata(metadata);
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
        // A null name counts as supported, so a caller probing with no method gets true.
        return (name == null || Arrays.asList(METHODS).contains(name));
    }

    @Override
    public String get(String name, String data) {
        if (name == null) {
            return null;
        }

        if (name.equals(METHOD_CALLBACK)) {
            return mCallback;
        }

        return null;
    }

    @Override
    public void set(String name, String data) {
        // Both arguments must be non-null, so set("show", null) does nothing even though show()
        // never reads data.
        if (name == null || data == null) {
            return;
        }

        if (name.equals(METHOD_SHOW)) {
            show();
        } else if (name.equals(METHOD_CALLBACK)) {
            mCallback = data;
        }
    }

    /**
     * One listener serves every request made in resume(). Each event posts its jsFunction call
     * through runOnUiThread, which keeps it on the main thread whatever thread delivers the event.
     */
    private AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
        @Override
        public void onClosed(AdColonyInterstitial ad) {
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback, "finished");
                    }
                });
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback, "started");
                    }
                });
            }
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            // Keeps the filled ad so a later show() can play it; each new fill replaces the
            // previous one.
            AdColonyManager.this.ad = ad;
            if (!TextUtils.isEmpty(mCallback)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(mCallback, "filled");
                    }
                });
            }
        }
    };

    private void show() {
        // No interstitial has been filled yet
        if (ad == null) {
            return;
        }
        ad.show();
    }

    public void resume() {
        // A new request is made only when nothing is loaded or the loaded ad has expired, so
        // resume() does not re-request while a valid ad is held.
        if (ad == null || ad.isExpired()) {
            AdColony.requestInterstitial(ZONE_ID, listener, ad_options);
        }
    }
}
