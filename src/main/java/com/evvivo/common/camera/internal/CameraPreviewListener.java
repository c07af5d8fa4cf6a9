/*
 * Receives camera open, release and open-failure events from CameraPreviewAR.
 */
package com.evvivo.common.camera.internal;

import android.hardware.Camera;

public interface CameraPreviewListener {
    void onCameraOpened(Camera camera);
    void onCameraReleased();
    void onCameraOpenFailure();
}
