/*
 * Drives the GL surface: each callback first updates the native renderer and then forwards to the
 * optional RenderExtension, so the extension draws over the native frame. setCameraParameters only
 * stores the parameters and marks them dirty, and the render thread recomputes the field of view
 * on the next frame and on every surface change. Screen rotation and horizontal field of view
 * reach native code only when the display rotation differs from the last one seen. Native pause
 * and destroy run on a short-lived thread that the caller waits for.
 */
package com.evvivo.common.rendering.internal;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvivo.common.rendering.RenderExtension;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderExtensionHolder implements GLSurfaceView.Renderer, RenderExtension {

    /**
     * Bounds in degrees for a camera-reported field of view; angles outside them are replaced by
     * DEFAULT_HFOV and a derived vertical value.
     */
    private static final float DEFAULT_HFOV = 54f;
    private static final float MIN_HFOV = 30f;
    private static final float MAX_HFOV = 75f;
    private static final float DEFAULT_VFOV = 42f;
    private static final float MIN_VFOV = 20f;
    private static final float MAX_VFOV = 60f;
    private final NativeRenderer nativeRenderer;
    private final Display display;

    private RenderExtension extension = null;

    /**
     * Starts at -1, which no display rotation equals, so the first onSurfaceChanged always passes
     * the rotation to native code.
     */
    private int rotation = -1;
    public boolean resumed = false;
    private boolean cameraParamsDirty;


    private Camera.Parameters cameraParameters;
    private float horizontalFov;
    private float verticalFov;

    // display mode lookup via reflection
    private int displayMode;
    /**
     * Looked up by name at construction and null when the display class has no such method;
     * displayMode then stays -1.
     */
    private Method getDisplayModeMethod;
    private Display currentDisplay;

    @SuppressWarnings("deprecation")
    public RenderExtensionHolder(final Context context, final NativeRenderer nativeRenderer, RenderExtension renderExtension) {
        this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.currentDisplay = this.display;
        this.nativeRenderer = nativeRenderer;
        this.extension = renderExtension;

        displayMode = -1; // default none

        try {
            getDisplayModeMethod = display.getClass().getMethod("getDisplayMode", (Class<?>[]) null);
        } catch (final Exception ex) {
            getDisplayModeMethod = null;
        }
    }
    /**
     * Callback for the SDKs GL Surface.
     */
    @Override
    public void onDrawFrame(final GL10 gl10) {
        // check current display mode for comparison on the render thread
        try {
            // Any failure here, including a null method, is swallowed so that drawing continues.
            final Integer newMode = (Integer) getDisplayModeMethod.invoke(currentDisplay, (Object[]) null);
            if (newMode != displayMode) {
                displayMode = newMode;
            }
        } catch (final Exception ignore) {

        }



        // Recomputes only after setCameraParameters has flagged new parameters, and only once per
        // change because the flag is cleared first.
        if (cameraParamsDirty && cameraParameters != null) {
            cameraParamsDirty = false;
            updateFieldOfView();
        }

        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        // Native drawing comes first, so anything the extension draws lands on top of it.
        nativeRenderer.onDrawFrame();
        if(extension != null) {
            extension.onDrawFrame(gl10);
        }
    }

    /**
     * Callback for the SDKs GL Surface.
     */
    @Override
    public void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig) {
        // Sets this render thread's priority slightly below the default before native setup runs.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);

        nativeRenderer.onSurfaceCreated();
        if(extension != null) {
            extension.onSurfaceCreated(gl10, eglConfig);
        }
    }

    /**
     * Callback for the SDKs surface view.
     */
    @Override
    public void onSurfaceChanged(final GL10 gl10, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);

        // clear the screen to black
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Without camera parameters this gives the default field of view.
        updateFieldOfView();

        // The orientation update comes before the plain size update and only when the rotation
        // changed; it passes the horizontal field of view just computed.
        if (hasRotationChanged()) {
            nativeRenderer.onSurfaceChangedWithScreenOrientationUpdate(width, height, rotation, horizontalFov);
        }

        nativeRenderer.onSurfaceChanged(width, height);
        if(extension != null) {
            extension.onSurfaceChanged(gl10, width, height);
        }
    }

    /**
     * Camera angles are kept only when no call failed and the raw reported angles lie within the
     * MIN/MAX bounds. Otherwise the horizontal value is DEFAULT_HFOV and the vertical value
     * follows the preview aspect ratio, or is DEFAULT_VFOV when there is no preview size. Example:
     * no parameters gives 54 and 42; a 640x480 preview with rejected angles gives 54 * 480 / 640 =
     * 40.5.
     */
    private void updateFieldOfView() {
        boolean verifiedCameraFoV = false;

        // Probes both getters once; if either throws NullPointerException the parameters are
        // dropped and the defaults below apply.
        try {
            //noinspection ResultOfMethodCallIgnored
            if (cameraParameters != null) {
                cameraParameters.getHorizontalViewAngle();
                cameraParameters.getVerticalViewAngle();
            }
        } catch (NullPointerException ex) {
            cameraParameters = null;
        }

        if (cameraParameters != null) {
            float horizontalViewAngle = 0f;
            float verticalViewAngle = 0f;

            try {
                horizontalViewAngle = cameraParameters.getHorizontalViewAngle();
                verticalViewAngle = cameraParameters.getVerticalViewAngle();

                if (cameraParameters.isZoomSupported()) {
                    final List<Integer> zoomRatios = cameraParameters.getZoomRatios();
                    // The current zoom index selects an entry from getZoomRatios, which Android
                    // reports in hundredths, so 100 means no zoom.
                    int zoomRatio = zoomRatios.get(cameraParameters.getZoom());
                    // Narrows the angle by the zoom factor through its half-angle tangent.
                    // Example: 60 degrees at ratio 200 gives 2 * atan(100 * tan(30) / 200) = 2 *
                    // atan(0.2887), about 32.2 degrees.
                    horizontalFov = (float) Math.toDegrees(2f * Math.atan(100f * Math.tan(Math.toRadians(horizontalViewAngle) / 2f) / zoomRatio));
                    verticalFov = (float) Math.toDegrees(2f * Math.atan(100f * Math.tan(Math.toRadians(verticalViewAngle) / 2f) / zoomRatio));
                } else {
                    horizontalFov = horizontalViewAngle;
                    verticalFov = verticalViewAngle;
                }

            } catch (Exception ex) {
                // -1 marks a failure, so the check below skips verification and the defaults take
                // over.
                horizontalFov = -1f;
                verticalFov = -1f;
                Log.d("WTGLSurfaceView", "Error getting FoV angles");
            }

            if (horizontalFov != -1f && verticalFov != -1f) {
                // The bounds are tested against the raw camera angles, not the zoom-adjusted ones,
                // so a zoomed value below MIN_HFOV can still be accepted.
                if (horizontalViewAngle >= MIN_HFOV && horizontalViewAngle <= MAX_HFOV) {
                    if (verticalViewAngle >= MIN_VFOV && verticalViewAngle <= MAX_VFOV) {
                        verifiedCameraFoV = true;
                    }
                }
            }
        }

        if (!verifiedCameraFoV) {
            horizontalFov = DEFAULT_HFOV;

            if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
                verticalFov = horizontalFov * cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width;
            } else {
                verticalFov = DEFAULT_VFOV;
            }
        }
    }

    /**
     * Method to check if the screen rotation has changed in order to notify the native side.
     *
     * @return true if screen rotation has changed
     */
    private boolean hasRotationChanged() {
        int newRotation = display.getRotation();
        if (newRotation != rotation) {
            rotation = newRotation;
            return true;
        }
        return false;
    }

    /**
     * Leaves the field of view unchanged here; the next onDrawFrame recomputes it.
     */
    public void setCameraParameters(Camera.Parameters cameraParameters) {
        this.cameraParameters = cameraParameters;
        cameraParamsDirty = true;
    }


    // Lifecycle

    @Override
    public void onResume() {
        resumed = true;
        nativeRenderer.onResume();
    }

    @Override
    public void onPause() {
        resumed = false;
        // Runs native pause on its own thread and blocks until it ends, so onPause returns only
        // after the native side has paused; an interrupt while waiting is printed and otherwise
        // ignored.
        Thread pauseThread = new Thread(new Runnable() {
            public void run() {
                if (nativeRenderer != null) {
                    nativeRenderer.onPause();
                }
            }
        });
        pauseThread.start();
        try {
            if (pauseThread.isAlive()) {
                pauseThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks like onPause until native destroy finishes, but an interrupt while waiting becomes a
     * RuntimeException.
     */
    public void destroy(){
        Thread destroyThread = new Thread(new Runnable() {
            public void run() {
                if (nativeRenderer != null){
                    nativeRenderer.destroy();
                }
            }
        });

        try {
            destroyThread.start();
            if (destroyThread.isAlive()) {
                destroyThread.join();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK _renderService view, please check life-cycle calls");
        }
    }
}
