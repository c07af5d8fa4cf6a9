/*
 * Contract for a camera source that is also a lifecycle component: it takes camera parameters and
 * a native PlatformCamera, controls flash, zoom and focus, and can restart the camera.
 */
package com.evvivo.common.camera.internal;

import android.hardware.Camera;

import com.evvivo.common.Lifecycle;
import com.evvivo.common.camera.CameraSettings;

public interface CameraController extends Lifecycle {
    void setDisplayRotation(int rotation);

    void applyParameters(Camera.Parameters parameters);

    void setPlatformCamera(PlatformCamera platformCamera);

    boolean isFlashLightEnabled();

    void setFlashLightEnabled(boolean enabled);

    void setCamera(Camera camera);

    Camera.Parameters getParameters();

    void setZoom(float value);

    void setFocusMode(CameraSettings.CameraFocusMode mode);

    void startCamera();

    void restartCamera();

    CameraSettings.CameraFocusMode getFocusMode();

    float getCurrentZoomLevel();

    float getMaxZoomLevel();

    /**
     * CameraPreviewBase returns CameraFocusMode constant names here, not platform focus strings.
     */
    String[] getSupportedFocusModes();

    String[] getSupportedCameraPositions();
}
