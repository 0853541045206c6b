/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: an interstitial never becomes loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** No network answers here, so the ad stays not loaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
