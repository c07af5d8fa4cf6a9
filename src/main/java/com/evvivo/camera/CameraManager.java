package com.evvivo.camera;

import com.evvivo.common.camera.CameraSettings;

/**
 * Public camera control surface; getListener returns null until setListener is called.
 */
public interface CameraManager {
    /**
     * Enables the flash light of the camera.
     */
    void enableCameraFlashLight();

    /**
     * Disables the flash light of the camera.
     */
    void disableCameraFlashLight();

    /**
     * Indicates whether the flash light is enabled
     *
     * @return true when flash light enabled
     */
    boolean isCameraFlashLightEnabled();

    /**
     * Sets the position of the camera.
     *
     * @param cameraPosition the position of the camera to set
     */
    void setCameraPosition(CameraSettings.CameraPosition cameraPosition);

    /**
     * @return current position of the camera
     */
    CameraSettings.CameraPosition getCameraPosition();

    /**
     * Sets the focus mode of the camera.
     *
     * @param focusMode the focus mode to set.
     */
    void setFocusMode(CameraSettings.CameraFocusMode focusMode);

    /**
     * @return current focus mode of the camera
     */
    CameraSettings.CameraFocusMode getFocusMode();

    /**
     * Zooms in or out depending on the value. If the requested zoom level is not supported, the
     * closest available value is used.
     *
     * @param zoomLevel a value between 1f and getMaxZoomLevel().
     */
    void setZoomLevel(float zoomLevel);

    /**
     * @return Current zoom level set for the camera
     */
    float getCurrentZoomLevel();

    /**
     * @return Max zoom level of the provided camera
     */
    float getMaxZoomLevel();

    /**
     * Sets CameraManagerListener to listen for camera events.
     *
     * @param listener to listen
     */
    void setListener(CameraManagerListener listener);

    /**
     * Returns current CameraManagerListener.
     *
     * @return null or set listener
     */
    CameraManagerListener getListener();
}
