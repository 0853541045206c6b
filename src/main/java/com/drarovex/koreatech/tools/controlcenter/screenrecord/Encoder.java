/*
 * Contract for encoders: prepare may throw IOException, and later failures are reported to
 * Callback.onError along with the failing encoder.
 */
package com.drarovex.koreatech.tools.controlcenter.screenrecord;

import java.io.IOException;

interface Encoder {

    void setCallback(Callback callback);

    void prepare() throws IOException;

    void stop();

    void release();

    interface Callback {
        void onError(Encoder encoder, Exception exception);
    }
}
