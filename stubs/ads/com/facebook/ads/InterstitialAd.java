/*
 * Stand-in for the Facebook Audience Network SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: every load ends in onError, so the app falls back to its
 * other ad networks, which are stand-ins too.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig.Builder buildLoadAdConfig() {
        return new LoadAdConfig.Builder();
    }

    public void loadAd(LoadAdConfig config) {
        if (!destroyed) {
            config.answerNoFill(this);
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean isAdInvalidated() {
        return true;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }
}
