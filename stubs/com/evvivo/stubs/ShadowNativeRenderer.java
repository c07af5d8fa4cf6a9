package com.evvivo.stubs;

import com.evvivo.common.rendering.internal.NativeRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native AR engine's renderer (not rebuilt here): the engine learns of the
 * host's pause and resume through its renderer, and stops the services it started on pause and
 * starts them again on resume. Its other native methods stay Robolectric's no-ops.
 */
@Implements(NativeRenderer.class)
public class ShadowNativeRenderer {
    private ShadowEvvivoSDKInternal engine;

    @Implementation
    protected void setNativeSDK(long nativeSdk) {
        engine = ShadowEvvivoSDKInternal.engine(nativeSdk);
    }

    @Implementation
    protected void onPause() {
        if (engine != null) {
            engine.stopServices();
        }
    }

    @Implementation
    protected void onResume() {
        if (engine != null) {
            engine.startServices();
        }
    }
}
