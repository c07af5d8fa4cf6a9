package com.evvivo.tracker;

/**
 * Tracker is the base interface for all tracker objects.
 * It provides methods to stop extended tracking and register basic event listeners
 * like {@link com.evvivo.tracker.ClientTrackerEventListener} and
 * {@link com.evvivo.tracker.CloudTrackerEventListener }.
 *
 * @param <ListenerType> Object that implements the listener for this tracker.
 */
public interface Tracker<ListenerType extends TrackerEventListener> {

    /**
     * TrackingType of the tracker.
     */
    enum TrackingType {

        /**
         * 2D tracking.
         */
        Tracking_2D,

        /**
         * 3D tracking.
         */
        Tracking_3D
    }

    /**
     * Register the Tracker's event listener. Will be triggered when events occur.
     *
     * @param listener_ Object that implements the {@link com.evvivo.tracker.ClientTrackerEventListener} or {@link com.evvivo.tracker.CloudTrackerEventListener}
     */
    void registerTrackerEventListener(ListenerType listener_);

    /**
     * Will stop extended tracking for this tracker if it is running.
     */
    void stopExtendedTracking();

    /**
     * Get the tracking type of this tracker.
     *
     * @return TrackingType
     * @see com.evvivo.tracker.Tracker.TrackingType
     */
    TrackingType getTrackingType();
}
