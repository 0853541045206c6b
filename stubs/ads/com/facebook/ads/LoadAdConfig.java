/*
 * Stand-in for the Facebook Audience Network SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: every load ends in onError, so the app falls back to its
 * other ad networks, which are stand-ins too.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** A load request of an interstitial or a banner, with the listener to answer. */
public class LoadAdConfig {
    private final AdListener listener;

    LoadAdConfig(AdListener listener) {
        this.listener = listener;
    }

    /** Answers the way a network without an ad does: onError, on the main thread. */
    void answerNoFill(final Ad ad) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }

    public static class Builder {
        private AdListener listener;

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }
}
