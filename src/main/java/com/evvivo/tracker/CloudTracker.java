package com.evvivo.tracker;

/**
 * A tracker that recognizes targets of a cloud collection, once per recognize call or
 * continuously.
 */
public interface CloudTracker extends Tracker<CloudTrackerEventListener> {
    /**
     * Sends the current camera frame for recognition once.
     */
    void recognize();

    /**
     * Recognizes at once, then again every interval.
     *
     * @param interval_ the interval in milliseconds.
     */
    void startContinuousRecognition(double interval_);

    /**
     * Stops the repeating recognition. destroyTracker calls this before it removes a cloud tracker
     * from the core.
     */
    void stopContinuousRecognition();

    /**
     * Keeps continuous recognition running when a target is recognized or lost; by default it
     * pauses on recognition and restarts on loss.
     */
    void deactivateContinuousRecognitionHandling();

    String getAuthenticationToken();

    String getCollectionId();
}
