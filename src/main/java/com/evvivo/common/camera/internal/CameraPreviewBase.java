/*
 * Holds the camera state shared by preview implementations: the open Camera, a camera handed in
 * through setCamera, the requested facing and the last applied parameters. Subclasses supply the
 * preview size and configurePreview, and both startCamera and restartCamera acquire a camera
 * before calling configurePreview. Each preview frame goes to the native PlatformCamera and then
 * to every plugin before its buffer is returned. Flash, zoom and focus calls read and write the
 * open camera's parameters and do nothing without one. init and restartCamera push size, rendering
 * mode, orientation and mirroring to the native side.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.Lifecycle;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.CameraSize;
import com.evvivo.common.plugins.Plugin;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.tracking.Frame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class CameraPreviewBase implements Camera.PreviewCallback, CameraController {
    protected static final String TAG = CameraPreviewBase.class.getSimpleName();
    protected PlatformCamera platformCamera;
    /**
     * Starts as STOPPED; subclasses set it in start and stop, and isRunning and onDestroy read it.
     */
    protected Lifecycle.LifecycleState state = Lifecycle.LifecycleState.STOPPED;
    protected boolean previewRunning;
    protected Camera.Size previewSize;
    protected List<Camera.Size> supportedPreviewSizes;
    protected Camera camera = null;
    /**
     * A camera given through setCamera; acquireCamera uses it before opening one itself.
     */
    protected Camera pendingCamera;
    private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.BACK;
    /**
     * Parameters last passed to applyParameters; only getMaxZoomLevel reads them, so the maximum
     * zoom reflects these rather than the open camera.
     */
    private Camera.Parameters parameters;
    /**
     * Set by restartCamera and consumed by the next preview frame, which then sends the mirroring
     * for the new facing to the native side.
     */
    private boolean mirrorPending;
    private final PluginManagerInternal pluginManager;
    private final Context context;

    public CameraPreviewBase(Context context, final PluginManagerInternal pluginManager) {
        this.context = context;
        this.pluginManager = pluginManager;
    }

    protected abstract int getPreviewWidth();

    protected abstract int getPreviewHeight();

    /**
     * Tells native code whether any back camera is mounted at 270 degrees and any front camera at
     * 90 degrees; a device with neither passes false twice.
     */
    private void updateSensorPositioning() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        boolean backOrbitAlign = false;
        boolean frontOrbitAlign = false;

        for(int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && info.orientation == 270) {
                backOrbitAlign = true;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && info.orientation == 90) {
                frontOrbitAlign = true;
            }
        }

        this.platformCamera.setSensorPositioning(backOrbitAlign, frontOrbitAlign);
    }

    @Override
    public void applyParameters(Camera.Parameters parameters) {
        if(parameters != null) {
            int previewWidth = getPreviewWidth();
            int previewHeight = getPreviewHeight();

            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            // The preview size is worked out from these parameters so that init can pass it to the
            // native side before any camera is opened; null parameters leave everything unchanged.
            previewSize = findClosestPreviewSize(supportedPreviewSizes, previewWidth, previewHeight);
            this.parameters = parameters;
        }
    }

    @Override
    public void setPlatformCamera(PlatformCamera platformCamera) {
        this.platformCamera = platformCamera;
    }

    @Override
    public boolean isFlashLightEnabled() {
        if(camera != null) {
            // Only torch mode counts as on; with no camera, or no flash unit (a null mode), the
            // answer is false.
            String flashMode = camera.getParameters().getFlashMode();

            if(flashMode == null)
                return false;

            if(flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setFlashLightEnabled(boolean enabled) {
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            // A null flash mode means the camera has no flash, so the call is ignored; cameras
            // without torch support are also left unchanged.
            if(params.getFlashMode() == null)
                return;

            if(params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                String flashMode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
                params.setFlashMode(flashMode);
                camera.setParameters(params);
            }
        }
    }

    @Override
    public void setZoom(float zoomLevel) {
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();

            if(params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();

                int closestZoomIndex = 0;
                // Each ratio is scored by how far apart the two values are as a factor, the larger
                // of ratio/requested and requested/ratio, so 1 is an exact match. For a request of
                // 2 with ratios 100, 150 and 200, the factors are 2, 1.33 and 1: the start value 2
                // is not beaten by the first, 1.33 takes index 1, and 1 takes index 2.
                float closestDifference = zoomLevel;
                for(int i=0;i<zoomRatios.size();i++) {
                    float ratioOverRequested = zoomRatios.get(i)/zoomLevel/100f;
                    float requestedOverRatio = zoomLevel*100f/zoomRatios.get(i);
                    float difference = Math.max(ratioOverRequested, requestedOverRatio);
                    if(difference < closestDifference) {
                        closestDifference = difference;
                        closestZoomIndex = i;
                    }
                }

                // The parameters take an index into the ratio list here, not the ratio itself.
                params.setZoom(closestZoomIndex);
                camera.setParameters(params);
            }
        }
    }

    @Override
    public void restartCamera() {
        if(camera != null) {
            camera.setPreviewCallbackWithBuffer(null);

            camera.stopPreview();
            previewRunning = false;

            // Clearing the pending camera makes acquireCamera open a new camera for the current
            // cameraPosition instead of reusing the released one.
            pendingCamera = null;
            camera.release();

            try {
                camera = acquireCamera();
                configurePreview();
            } catch(Exception e) {
                // On failure any partly set up camera is released and camera stays null, so a
                // later startCamera can try again.
                if(camera != null) {
                    camera.release();
                }

                camera = null;
                Log.e(TAG, "Exception on setting up Camera", e);
            }
        }

        // Runs even when no camera was open, so the native side still gets size, rendering mode
        // and orientation; the mirroring waits for the next frame.
        if(previewSize != null && platformCamera != null) {
            platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);
            platformCamera.SetCoreRendering(isCoreRenderingEnabled());
            platformCamera.SetCameraLandscape(isLandscape());
            mirrorPending = true;
        }
    }

    @Override
    public Camera.Parameters getParameters() {
        // Requires an open camera; unlike the other accessors, camera is not checked here.
        return camera.getParameters();
    }

    @Override
    public void onResume() {
        //no implementation is needed
    }

    @Override
    public boolean isRunning() {
        return state == LifecycleState.STARTED;
    }

    @Override
    public String getName() {
        return "camera";
    }

    @Override
    public void setCamera(Camera camera){
        // Only stored: the next startCamera takes it through acquireCamera, while restartCamera
        // clears it before acquiring.
        this.pendingCamera = camera;
    }

    @Override
    public boolean init(Object value) {
        // Needs applyParameters and setPlatformCamera first, or it returns false and sends
        // nothing; value must be the Camera.Parameters object, since it is cast directly.
        if(previewSize != null && platformCamera != null) {
            platformCamera.UpdatePreviewSize(previewSize.width, previewSize.height);

            Camera.Parameters parameters = (Camera.Parameters)value;
            platformCamera.UpdateHorizontalFieldOfView(parameters.getHorizontalViewAngle());
            platformCamera.SetCoreRendering(isCoreRenderingEnabled());
            platformCamera.SetCameraLandscape(isLandscape());
            platformCamera.SetCameraMirrored(cameraPosition == CameraSettings.CameraPosition.FRONT);

            this.updateSensorPositioning();
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        // The native camera is released only when the component was still started, after stop has
        // closed the camera.
        if(this.isRunning()) {
            this.stop();
            platformCamera.release();
        }

        previewRunning = false;
    }

    protected abstract boolean isCoreRenderingEnabled();

    protected abstract void configurePreview() throws IOException;

    @Override
    public void setFocusMode(CameraSettings.CameraFocusMode focusmode) {
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            String focusModeString = Camera.Parameters.FOCUS_MODE_AUTO;

            // ONCE maps to one auto-focus pass and CONTINUOUS to continuous video focus, and any
            // other value falls back to auto; a mode the camera does not list is ignored.
            if(focusmode == CameraSettings.CameraFocusMode.ONCE) {
                focusModeString = Camera.Parameters.FOCUS_MODE_AUTO;
            } else if(focusmode == CameraSettings.CameraFocusMode.CONTINUOUS) {
                focusModeString = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }

            if(params.getSupportedFocusModes().contains(focusModeString)) {
                try {
                    params.setFocusMode(focusModeString);
                    if(focusmode == CameraSettings.CameraFocusMode.ONCE) {

                        if(params.getMaxNumFocusAreas() > 0) {
                            // Null restores the camera's default focus areas before the single
                            // focus pass.
                            params.setFocusAreas(null);
                        }

                        camera.setParameters(params);

                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                Log.i(TAG, "Autofocus Ok");
                            }
                        });
                    } else {
                        camera.setParameters(params);
                        // Leaving single-shot mode cancels any focus pass still running.
                        camera.cancelAutoFocus();
                    }
                } catch(Exception e) {
                    Log.w(TAG, "Could not set focus mode", e);
                }
            }
        }
    }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        // Setting the same position does nothing; a different one restarts the camera, which opens
        // a camera of that facing when a camera was open.
        if(this.cameraPosition != cameraPosition) {
            this.cameraPosition = cameraPosition;
            restartCamera();
        }
    }

    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * For 640x480 and the sizes 800x600 and 352x288, the distances 160+120=280 and 288+192=480
     * pick 800x600. An exact match returns at once, ties keep the earlier size, and a null or
     * empty list gives null.
     */
    protected static Camera.Size findClosestPreviewSize(List<Camera.Size> preferredSizes, int width, int height) {
        if(preferredSizes == null)
            return null;

        Camera.Size selectedSize = null;

        for(Camera.Size currentSize : preferredSizes) {
            if(currentSize.width == width && currentSize.height == height) {
                //found most matching size
                return currentSize;
            } else if(selectedSize == null) {
                selectedSize = currentSize;
                continue;
            }

            if(Math.abs(currentSize.width-width)+Math.abs(currentSize.height-height) < Math.abs(selectedSize.width-width)+Math.abs(selectedSize.height-height)) {
                selectedSize = currentSize;
            }
        }

        return selectedSize;
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            // Any mode other than auto, including ones set outside this class, is reported as
            // CONTINUOUS; with no camera the answer is ONCE.
            if(Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
                return CameraSettings.CameraFocusMode.ONCE;
            } else {
                return CameraSettings.CameraFocusMode.CONTINUOUS;
            }
        } else {
            return CameraSettings.CameraFocusMode.ONCE;
        }
    }

    @Override
    public float getCurrentZoomLevel() {
        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            // getZoom is an index into the ratio list; ratio 150 gives 1.5. A camera without zoom
            // has no ratio list and stays at 1.
            if(params.isZoomSupported()) {
                return params.getZoomRatios().get(params.getZoom()) / 100f;
            }
        }
        return 1f;
    }

    @Override
    public float getMaxZoomLevel() {
        // 1 before applyParameters or without zoom support; never less than 1.
        List<Integer> zoomRatios = this.parameters != null && this.parameters.isZoomSupported() ? this.parameters.getZoomRatios() : new ArrayList<Integer>();
        float maxZoomLevel = 1f;
        for(Integer zoomRatio : zoomRatios) {
            if(zoomRatio / 100f > maxZoomLevel) {
                maxZoomLevel = zoomRatio / 100f;
            }
        }

        return maxZoomLevel;
    }

    @Override
    public String[] getSupportedFocusModes() {
        // Empty when no camera is open.
        List<String> availableFocusModes = new ArrayList<String>(2);

        if(camera != null) {
            Camera.Parameters params = camera.getParameters();
            if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                availableFocusModes.add(CameraSettings.CameraFocusMode.ONCE.name());
            }

            if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                availableFocusModes.add(CameraSettings.CameraFocusMode.CONTINUOUS.name());
            }
        }

        return availableFocusModes.toArray(new String[availableFocusModes.size()]);
    }

    @Override
    public String[] getSupportedCameraPositions() {
        // One entry per camera, so a device with two back cameras lists BACK twice.
        List<String> availableCameraPositions = new ArrayList<String>(2);
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for(int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                availableCameraPositions.add(CameraSettings.CameraPosition.BACK.name());
            }

            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                availableCameraPositions.add(CameraSettings.CameraPosition.FRONT.name());
            }
        }

        return availableCameraPositions.toArray(new String[availableCameraPositions.size()]);
    }

    protected Camera acquireCamera() {
        if(pendingCamera != null) {
            return pendingCamera;
        }

        return openCamera();
    }

    @Override
    public void startCamera() {
        if(camera == null) {
            try {
                camera = acquireCamera();
                // The handed-in camera is used once, so a later acquire opens a fresh camera.
                pendingCamera = null;
                configurePreview();
            } catch(Exception e) {
                if(camera != null) {
                    camera.release();
                }

                camera = null;
                Log.e(TAG, "Exception on setting up Camera", e);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] frameBuffer, Camera camera) {
        if(platformCamera != null) {
            //apply pending mirroring with the first frame after a restart
            if(mirrorPending) {
                platformCamera.SetCameraMirrored(cameraPosition == CameraSettings.CameraPosition.FRONT);
                mirrorPending = false;
            }

            //send byte array to native part
            platformCamera.Update(frameBuffer, frameBuffer.length);
            // Each plugin gets a new Frame around the same buffer with the current preview size.
            for (Plugin plugin : pluginManager.getPlugins()) {
                plugin.cameraFrameAvailable(new Frame(frameBuffer, new CameraSize(previewSize.width, previewSize.height)));
            }
        }

        //hand the buffer back to the camera for reuse
        this.camera.addCallbackBuffer(frameBuffer);
    }

    /**
     * Reports whether the display's natural orientation is landscape by XOR-ing the rotated flag
     * with width > height. A tablet at rotation 0 showing 1280x800 gives false^true = true, and a
     * phone turned to rotation 90 showing 1920x1080 gives true^true = false.
     */
    protected boolean isLandscape(){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        int rotation = display.getRotation();
        display.getMetrics(metrics);

        return ((rotation==Surface.ROTATION_90||
                rotation==Surface.ROTATION_270)^
                (metrics.widthPixels > metrics.heightPixels));
    }

    //opens the camera facing the requested position, camera 0 if none matches
    public Camera openCamera() {
        CameraSettings.CameraPosition cameraPosition = this.cameraPosition;
        int defaultCameraId = 0;
        int cameraCount = Camera.getNumberOfCameras();
        // DEFAULT or a single camera skips the search and keeps camera 0; otherwise the first
        // camera with the wanted facing wins.
        if(cameraPosition != CameraSettings.CameraPosition.DEFAULT && cameraCount > 1) {
            int cameraFacing = cameraPosition == CameraSettings.CameraPosition.BACK
                    ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT;

            Camera.CameraInfo info = new Camera.CameraInfo();
            for(int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                if(info.facing == cameraFacing) {
                    defaultCameraId = i;
                    break;
                }
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        // cameraPosition is rewritten to the opened camera's real facing, so asking for FRONT on a
        // device without one leaves BACK, and DEFAULT never survives an open.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.cameraPosition = CameraSettings.CameraPosition.FRONT;
        } else {
            this.cameraPosition = CameraSettings.CameraPosition.BACK;
        }
        return Camera.open(defaultCameraId);
    }

}
