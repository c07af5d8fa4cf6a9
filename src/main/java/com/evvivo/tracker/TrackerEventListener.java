package com.evvivo.tracker;

import com.evvivo.common.tracking.RecognizedTarget;

/**
 * Events every tracker reports.
 *
 * @param <TrackerType> the tracker that reports them.
 */
public interface TrackerEventListener<TrackerType extends Tracker> {
    void onTargetRecognized(TrackerType tracker_, String targetName_);

    /**
     * Reports a tracked target with its recognition data, as opposed to the name-only events.
     */
    void onTracking(TrackerType tracker_, RecognizedTarget recognizedTarget_);

    void onTargetLost(TrackerType tracker_, String targetName_);

    /**
     * Reports a change of a target's extended-tracking quality, giving the old and the new value.
     */
    void onExtendedTrackingQualityUpdate(TrackerType tracker_, String targetName_, int oldTrackingQuality_, int newTrackingQuality_);
}
