/*
 * Callbacks that a TrackingMapRecorder reports to its registered listeners: state and quality
 * changes, updates, cancellation, and the outcome of saving the map.
 */
package com.evvivo.common.tracking;

import java.io.File;

/**
 * Events of a TrackingMapRecorder.
 */
public interface TrackingMapRecorderEventListener {
    void onTrackingMapRecordingStateChanged(boolean state);

    void onTrackingMapRecordingQualityChanged(int oldTrackingQuality, int newTrackingQuality);

    void onTrackingMapRecordingUpdate(RecognizedTarget recognizedTarget);

    void onTrackingMapRecordingCanceled();

    void onFinishedSavingTrackingMap(File trackingMap);

    void onErrorSavingTrackingMap(String errorMessage);
}
