/*
 * Adapts the public camera interface onto a CameraPreviewBase. Every setting and query is passed
 * straight to the current preview object, while the three on-callbacks relay camera open, release
 * and failure events to one optional listener. The preview reference is replaced whenever
 * onCameraOpened delivers one, so later calls go to the preview that opened the camera.
 */
package com.evvivo.camera.internal;

import android.hardware.Camera;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.internal.CameraPreviewBase;

public class CameraManagerImpl implements CameraManager {
    private CameraPreviewBase cameraPreview;
    /**
     * Null until setListener is called; each event method checks for null, so events that arrive
     * before then are dropped.
     */
    private CameraManagerListener listener = null;

    public CameraManagerImpl(CameraPreviewBase cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    /**
     * The preview is stored before notifying, so a listener that calls back into this manager from
     * onCameraOpen already reaches the new preview.
     */
    public void onCameraOpened(Camera camera, CameraPreviewBase cameraPreview) {
        this.cameraPreview = cameraPreview;
        if (listener != null) {
            listener.onCameraOpen(camera);
        }
    }

    public void onCameraReleased() {
        if (listener != null) {
            listener.onCameraReleased();
        }
    }

    public void onCameraOpenFailure() {
        if (listener != null) {
            listener.onCameraOpenFailure();
        }
    }

    @Override
    public void enableCameraFlashLight() {
        cameraPreview.setFlashLightEnabled(true);
    }

    @Override
    public void disableCameraFlashLight() {
        cameraPreview.setFlashLightEnabled(false);
    }

    @Override
    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) {
        cameraPreview.setCameraPosition(cameraPosition);
    }

    @Override
    public CameraSettings.CameraPosition getCameraPosition() {
        return cameraPreview.getCameraPosition();
    }

    @Override
    public void setFocusMode(CameraSettings.CameraFocusMode focusMode) {
        cameraPreview.setFocusMode(focusMode);
    }

    @Override
    public CameraSettings.CameraFocusMode getFocusMode() {
        return cameraPreview.getFocusMode();
    }

    /**
     * The preview picks the nearest zoom ratio the camera supports; without an open camera nothing
     * changes.
     */
    @Override
    public void setZoomLevel(float zoomLevel) {
        cameraPreview.setZoom(zoomLevel);
    }

    @Override
    public float getCurrentZoomLevel() {
        return cameraPreview.getCurrentZoomLevel();
    }

    @Override
    public float getMaxZoomLevel() {
        return cameraPreview.getMaxZoomLevel();
    }

    @Override
    public boolean isCameraFlashLightEnabled() {
        return cameraPreview.isFlashLightEnabled();
    }

    @Override
    public void setListener(CameraManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public CameraManagerListener getListener() {
        return listener;
    }
}
