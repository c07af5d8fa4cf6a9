package com.evvivo.common.rendering;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface callbacks and the lifecycle of the surface that renders them.
 */
public interface RenderExtension {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    /**
     * These follow the surface view's resume and pause, not GL surface events.
     */
    void onResume();

    void onPause();
}
