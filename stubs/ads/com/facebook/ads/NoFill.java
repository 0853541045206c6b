/*
 * Stand-in for the Facebook Audience Network SDK (not served by the registry). Only the members
 * this app calls. No ad is ever served: every load ends in onError, so the app falls back to its
 * other ad networks, which are stand-ins too.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** Answers a load request the way a network without an ad does: onError, on the main thread. */
final class NoFill {
    private NoFill() {
    }

    static void answer(final Ad ad, final AdListener listener) {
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
}
