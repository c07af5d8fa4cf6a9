package com.evvivo.camera;

import android.hardware.Camera;

/**
 * Using CameraManagerListener you can listen to camera open events.
 * {@link com.evvivo.EvvivoSDK#getCameraManager()}
 *
 */
public interface CameraManagerListener {
    /**
     * Called when the camera is opened successfully
     *
     * @param camera the actual camera instance
     */
    void onCameraOpen(Camera camera);

    /**
     * Called when the camera is released
     */
    void onCameraReleased();

    /**
     * Called when opening the camera fails
     */
    void onCameraOpenFailure();
}
