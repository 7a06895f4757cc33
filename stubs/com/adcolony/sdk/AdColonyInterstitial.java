/*
 * Stand-in for the AdColony SDK, which no registry serves. No ad service is rebuilt: a request is
 * filled only for a zone that AdColony.configure was given, and a shown interstitial reports that
 * it opened and closed.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener mListener;
    private boolean mExpired = false;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        mListener = listener;
    }

    /**
     * Closes at once; AdColony closes when dismissed.
     */
    public boolean show() {
        if (mExpired) {
            return false;
        }
        mExpired = true;
        mListener.onOpened(this);
        mListener.onClosed(this);
        return true;
    }

    public boolean isExpired() {
        return mExpired;
    }
}
