/*
 * Stand-in for the AdColony SDK, which no registry serves. No ad service is rebuilt: a request is
 * filled only for a zone that AdColony.configure was given, and a shown interstitial reports that
 * it opened and closed.
 */
package com.adcolony.sdk;

public class AdColonyAdOptions {
    /**
     * Metadata is dropped; AdColony keeps it.
     */
    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        return this;
    }
}
