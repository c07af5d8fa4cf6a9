/*
 * Opens the device camera on the UI thread and streams preview frames into two reused callback
 * buffers, with the preview drawn into an offscreen texture. start queues the open, the base
 * class's startCamera acquires the camera and calls configurePreview, and configurePreview sets
 * parameters and starts the preview. stop, onPause and a camera error release the camera again.
 * stopRequested and cameraReleased handle a stop that arrives before the queued open has run, and
 * the listener learns of opens, releases and failures.
 */
package com.evvivo.common.camera.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.evvivo.common.compatibility.DeviceCompatibility;
import com.evvivo.common.plugins.internal.PluginManagerInternal;

import java.io.IOException;

public class CameraPreviewAR extends CameraPreviewBase {
    private static int normalWidth = 640;
    private static int compatWidth = 320;
    private static int normalHeight = 480;
    private static int compatHeight = 240;

    private CameraPreviewListener listener = null;
    private Context activityContext = null;
    /**
     * Set by stop when no camera is open yet, so the queued open skips startCamera; cleared by the
     * next start.
     */
    private boolean stopRequested = false;
    /**
     * Set by onPause after it releases the camera, so a following stop does not turn into a stop
     * request for the already closed camera.
     */
    private boolean cameraReleased = false;
    private SurfaceTexture previewTexture;

    public CameraPreviewAR(Context context, Context activityContext, CameraPreviewListener listener, final PluginManagerInternal pluginManager) {
        super(context, pluginManager);
        this.activityContext = activityContext;
        this.listener = listener;
    }

    @Override
    public void setDisplayRotation(int displayRotation) {
        //no implementation is needed
    }

    @Override
    public void configurePreview() throws IOException {
        // Runs only with an acquired camera whose preview is not yet running; a second call while
        // the preview runs does nothing.
        if ((camera != null) & !previewRunning) {
            Camera.Parameters parameters = camera.getParameters();

            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            // The supported size nearest the requested one is kept in previewSize, which the frame
            // callback and the native side use; with compatibility mode off the request is
            // 640x480.
            previewSize = findClosestPreviewSize(supportedPreviewSizes, getPreviewWidth(), getPreviewHeight());
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            if (Build.MODEL.equalsIgnoreCase("Nexus 4")){
                parameters.setRecordingHint(true);
            } else if(DeviceCompatibility.isCompatibilityModeRequired()){
                // Android frame rates are given in thousandths, so 30000 to 30000 pins the preview
                // at a steady 30 frames per second.
                parameters.setPreviewFpsRange(30000, 30000);
            }

            DeviceCompatibility.adjustCameraParameters(parameters);

            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    // Releases this object's camera field rather than the callback argument; the
                    // listener is not told, and the null field lets the next start open a fresh
                    // camera.
                    if (CameraPreviewAR.this.camera != null) {
                        CameraPreviewAR.this.camera.release();
                        CameraPreviewAR.this.camera = null;
                        CameraPreviewAR.this.pendingCamera = null;
                    }
                }
            });

            //two YUV420 preview buffers
            camera.addCallbackBuffer(new byte[previewSize.width*previewSize.height * 3/2]);
            // Each buffer holds width*height*3/2 bytes, so 640x480 gives 307200*3/2 = 460800
            // bytes. With the buffered callback, frames arrive only while one of these buffers is
            // free, and onPreviewFrame hands each one back after use.
            camera.addCallbackBuffer(new byte[previewSize.width*previewSize.height * 3/2]);

            camera.setPreviewCallbackWithBuffer(this);
            camera.setParameters(parameters);

            //offscreen texture as preview target; the last camera's texture is released first
            if(previewTexture != null) {
                previewTexture.release();
            }
            previewTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            previewRunning = true;

            if(this.listener != null) {
                this.listener.onCameraOpened(camera);
            }
        }
    }

    @Override
    public void onPause() {
        // Only a started component with an open camera is closed here, and unlike stop the
        // listener gets no release callback.
        if(camera != null && state == LifecycleState.STARTED) {
            camera.setPreviewCallbackWithBuffer(null);

            camera.stopPreview();
            previewRunning = false;

            camera.release();
            camera = null;
            pendingCamera = null;

            cameraReleased = true;
        }
    }

    @Override
    public boolean start() {
        state = LifecycleState.STARTED;

        if(camera != null) {
            return false;
        }

        this.cameraReleased = false;
        this.stopRequested = false;

        // The camera is opened on the UI thread; a stop that arrives before this runs, or an open
        // that fails, gives the failure callback.
        if(this.activityContext instanceof Activity) {
            ((Activity)this.activityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!stopRequested) {
                        startCamera();
                    }
                    if(camera == null && CameraPreviewAR.this.listener != null){
                        CameraPreviewAR.this.listener.onCameraOpenFailure();
                    }
                }
            });
            return true;
        }

        // Reached only when the activity context is not an Activity; no open is queued then,
        // although state was already set to STARTED.
        throw new IllegalArgumentException("The activityContext_ argument passed to the constructor of CameraPreviewAR is to be of type Activity.");
    }

    @Override
    public void stop() {
        state = LifecycleState.STOPPED;

        if(camera != null) {
            //stop callbacks, and release camera
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            previewRunning = false;

            camera.release();
            pendingCamera = null;
            camera = null;

            if(this.listener != null) {
                this.listener.onCameraReleased();
            }
        }
        else if(!this.cameraReleased) {
            // The pending open reports failure instead; the next start clears stopRequested.
            stopRequested = true;
        }
    }

    @Override
    public void restartCamera() {
        boolean cameraOpen = camera != null;
        // The base restart reopens the camera through openCamera, which follows the current
        // cameraPosition.
        super.restartCamera();
        // A position switch whose open fails leaves no camera.
        if(cameraOpen && camera == null && this.listener != null) {
            this.listener.onCameraOpenFailure();
        }
    }

    @Override
    protected boolean isCoreRenderingEnabled() {
        return true;
    }

    @Override
    protected int getPreviewHeight() {
        // Compatibility mode halves both dimensions, 320x240 instead of 640x480, and
        // configurePreview sizes its buffers from the result.
        if(DeviceCompatibility.isCompatibilityModeRequired()){
            return compatHeight;
        } else {
            return normalHeight;
        }
    }

    @Override
    protected int getPreviewWidth() {
        if(DeviceCompatibility.isCompatibilityModeRequired()){
            return compatWidth;
        } else {
            return normalWidth;
        }
    }
}
