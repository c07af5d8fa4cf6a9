package com.evvivo.common.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.internal.RenderExtensionHolder;

/**
 * The SDK's OpenGL ES 2 view in internal rendering mode. It renders only when asked, and passes
 * its resume and pause on to the holder.
 */
public class RenderSurfaceView extends GLSurfaceView {
    private final RenderExtensionHolder extensionHolder;

    public RenderSurfaceView(Context context, RenderExtensionHolder extensionHolder) {
        super(context);
        this.extensionHolder = extensionHolder;

        // GLSurfaceView requires the client version before setRenderer, which starts the GL
        // thread.
        setEGLContextClientVersion(2);
        setRenderer(extensionHolder);
        // Set after setRenderer, as GLSurfaceView requires; frames are drawn only on requestRender
        // or surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onResume() {
        super.onResume();
        extensionHolder.onResume();
    }

    @Override
    public void onPause() {
        // The holder pauses before the GL thread does and resumes after it.
        extensionHolder.onPause();
        super.onPause();
    }
}
