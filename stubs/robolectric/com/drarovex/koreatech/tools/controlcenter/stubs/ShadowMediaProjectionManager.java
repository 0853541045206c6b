/*
 * Stand-in for the system's media projection service, which Robolectric does not have. It is
 * registered for this project's Robolectric runs (src/test/resources/robolectric.properties).
 * Consent is whatever result the test hands back for the consent screen; a granted result gives
 * a projection whose virtual displays draw the current screen (see ShadowVirtualDisplay).
 */
package com.drarovex.koreatech.tools.controlcenter.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    /** The action of the consent screen's intent. */
    private static final String ACTION_CONSENT = "android.media.projection.action.CONSENT";

    private Context context;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent(ACTION_CONSENT);
    }

    /** A projection for a granted consent, null otherwise, as the real service answers. */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(IMediaProjection.class, null));
    }
}
