package com.evvivo;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * A GL view without a GL thread: keeps its renderer, so a test can drive the GL callbacks, and
 * counts render requests. Registered for all tests, since Robolectric keeps the shadow class it
 * first chose for a subclass such as RenderSurfaceView.
 */
@Implements(GLSurfaceView.class)
public class ShadowRecordingGLSurfaceView extends ShadowGLSurfaceView {
    /**
     * Kept instead of starting a GL thread; a test calls it directly.
     */
    public GLSurfaceView.Renderer renderer;
    public int renderRequests;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Nothing to switch without a GL thread.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        // Counted only; nothing is drawn.
        renderRequests++;
    }
}
