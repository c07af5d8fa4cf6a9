package com.evvivo.common.tracking;

import java.io.File;

/**
 * Records a tracking map of the surroundings and saves it under a file name in the storage
 * location.
 */
public interface TrackingMapRecorder {
    void startRecording();

    /**
     * The result of saving is reported to the registered listeners through the finished or error
     * event.
     */
    void stopRecording(String filename);

    void cancelRecording();

    boolean isRecording();

    File getTrackingMapStorageLocation();

    void trackingMapRecordingDidUpdate(RecognizedTarget recognizedTarget);

    void registerTrackingMapRecorderEventListener(TrackingMapRecorderEventListener listener);
}
