package com.evvivo.common.rendering.internal;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks a view that renders only when asked to render a number of times a second, from start
 * until stop.
 */
public class RenderUpdater implements Runnable {
    private final GLSurfaceView view;
    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RenderUpdater(GLSurfaceView view, int framesPerSecond) {
        this.view = view;
        // Integer division: 60 fps gives 16 ms, not 16.67 ms. Zero fps throws ArithmeticException.
        this.intervalMillis = 1000 / framesPerSecond;
    }

    public void start() {
        // Removing first keeps repeated start() calls from doubling the rate.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        view.requestRender();
        // Reposts itself on the main looper until stop() removes it.
        handler.postDelayed(this, intervalMillis);
    }
}
