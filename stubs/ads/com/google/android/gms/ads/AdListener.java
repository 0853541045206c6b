/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: an interstitial never becomes loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
