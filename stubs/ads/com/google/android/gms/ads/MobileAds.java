/*
 * Stand-in for the Google Mobile Ads (AdMob) SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: an interstitial never becomes loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
