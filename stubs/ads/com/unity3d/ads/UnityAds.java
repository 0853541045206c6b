/*
 * Stand-in for the Unity Ads SDK (not served by the registry). Only the members this app calls.
 * No placement ever becomes ready, so nothing is shown.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

public final class UnityAds {
    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
    }
}
