/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: an interstitial never becomes loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
