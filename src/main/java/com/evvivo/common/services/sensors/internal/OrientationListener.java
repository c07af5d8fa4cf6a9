package com.evvivo.common.services.sensors.internal;

/**
 * Callbacks an OrientationManager uses to push device alignment, screen rotation, accuracy and
 * status to its listeners.
 */
public interface OrientationListener {

    void onDeviceAlignmentChanged(float[] alignment, float calibrationAccuracy);

    void onRotationChanged(int rotation);

    void onAccuracyChanged(int accuracy);

    void onStatusChanged(int status);
}
