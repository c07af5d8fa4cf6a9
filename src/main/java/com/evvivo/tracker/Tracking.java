package com.evvivo.tracker;

/**
 * Holds tracking related enums.
 */
public class Tracking {
    /**
     * TrackingType of the tracker.
     */
    public enum Type {

        /**
         * 2D tracking.
         */
        Tracking_2D,

        /**
         * 3D tracking.
         */
        Tracking_3D
    }
}
