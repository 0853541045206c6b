/*
 * Stand-in for the Facebook Audience Network SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: every load ends in onError, so the app falls back to its
 * other ad networks, which are stand-ins too.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
