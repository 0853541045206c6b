/*
 * Stand-in for the Facebook Audience Network SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: every load ends in onError, so the app falls back to its
 * other ad networks, which are stand-ins too.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
