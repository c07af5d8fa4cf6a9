/*
 * Drives recording of a tracking map in the native core and relays the core's results to
 * registered listeners. The start, stop and cancel methods keep a recording flag and the saved
 * file name in step, and they call into native code only when that pair allows it. The public
 * callback methods fan each event out to every listener in registration order. All native setup
 * happens in the constructor, so it is done before any other method can run.
 */
package com.evvivo.common.tracking.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.common.tracking.TrackingMapRecorderEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackingMapRecorderInternal extends NativeBinding implements TrackingMapRecorder {

    private List<TrackingMapRecorderEventListener> listeners = new ArrayList<>();

    private String recordingFileName = null;
    private boolean recording = false;

    private final String storageDirectory;

    private boolean stateChangeTracking = false;

    /**
     * Creates the native peer first, then hands it the SDK pointer and this object as the callback
     * target. The storage directory is only kept for getTrackingMapStorageLocation.
     */
    public TrackingMapRecorderInternal(long nativeSDKPtr_, String coreDocumentsDirectoryRoot_) {
        super();

        createNative();

        setNativeSDKPtr(nativeSDKPtr_);
        initCallback(this);

        storageDirectory = coreDocumentsDirectoryRoot_;
    }

    @Override
    public void startRecording() {
        // Repeated starts while a recording runs are ignored. Clearing recordingFileName re-arms
        // stopRecording and cancelRecording, which both require it to be null.
        if (!recording) {
            recording = true;
            recordingFileName = null;
            startRecordingInCore(stateChangeTracking);
        }
    }

    @Override
    public void stopRecording(String filename) {
        // Stops only once per recording. After the stop has set the file name, later stop and
        // cancel calls do nothing until startRecording begins the next recording.
        if (recordingFileName == null && recording) {
            recordingFileName = filename;
            stopRecordingInCore(recordingFileName);
            recording = false;
        }
    }

    @Override
    public File getTrackingMapStorageLocation() {
        // Builds a new File from the directory given at construction on each call.
        // EvvivoSDKInternal passes its storage path, which ends in a separator.
        return new File(storageDirectory);
    }

    @Override
    public void cancelRecording() {
        // check if all is ok to do the cancel call on core
        if (recordingFileName == null && recording) {
            // Only a running recording that has not been stopped can be canceled. Afterwards the
            // recording flag is false, so a second cancel does nothing.
            cancelRecordingInCore();
            canceledTrackingMapRecording();
        }
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    public void canceledTrackingMapRecording() {
        // Clears the flag before notifying, so a listener that calls isRecording sees false.
        recording = false;
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onTrackingMapRecordingCanceled();
        }
    }

    public void finishedSavingTrackingMap(String trackingMapUrl) {
        for (int i = 0; i < listeners.size(); ++i) {
            // Wraps the path reported by the core in a File, creating a separate File instance for
            // each listener.
            listeners.get(i).onFinishedSavingTrackingMap(new File(trackingMapUrl));
        }
    }

    public void failedToSaveMap(String errorMessage) {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onErrorSavingTrackingMap(errorMessage);
        }
    }

    public void trackingMapRecordingChangedState(boolean state) {
        // When stateChangeTracking is set, any state change from the core also clears the
        // Java-side recording flag, whatever the new state is.
        if (stateChangeTracking) {
            recording = false;
        }
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onTrackingMapRecordingStateChanged(state);
        }
    }

    public void trackingMapRecordingQualityChanged(int oldTrackingQuality, int newTrackingQuality) {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onTrackingMapRecordingQualityChanged(oldTrackingQuality, newTrackingQuality);
        }
    }

    @Override
    public void trackingMapRecordingDidUpdate(RecognizedTarget recognizedTarget) {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onTrackingMapRecordingUpdate(recognizedTarget);
        }
    }

    @Override
    public void registerTrackingMapRecorderEventListener(TrackingMapRecorderEventListener listener) {
        // There is no duplicate check and no removal, so a listener added twice receives each
        // event twice.
        this.listeners.add(listener);
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    private native void initCallback(TrackingMapRecorderInternal recorder);

    private native void startRecordingInCore(boolean stateChangeTracking);

    private native void stopRecordingInCore(String filename);

    private native void cancelRecordingInCore();

    // native SDK ptr

    private native void setNativeSDKPtr(long nativeSDK);
}
