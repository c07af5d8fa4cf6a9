package com.evvivo.tracker;

/**
 * TrackerManager is the Interface for the object of all tracker.
 * It provides methods to create or destroy trackers.
 */
public interface TrackerManager {

    /**
     * Select the server region that should be used for the Cloud Recognition.
     *
     * @param region_ The server region to use. Possible values: AMERICAS, CHINA, EUROPE
     * @see com.evvivo.tracker.TrackerManager.ServerRegion
     */
    void setCloudRecognitionServerRegion(ServerRegion region_);

    /**
     * Create a new {@link com.evvivo.tracker.ClientTracker} for 3D tracking.
     *
     * @param uri_ A URL or the absolute path of a local file in the file system. Example: /storage/emulated/0/deers.wtc3
     * @return {@link com.evvivo.tracker.ClientTracker}
     */
    ClientTracker create3dClientTracker(String uri_);

    /**
     * Create a new {@link com.evvivo.tracker.ClientTracker} for 2D tracking.
     *
     * @param uri_ A URL or a path relative to the app's assets. Example: astronaut.wtc
     * @return {@link com.evvivo.tracker.ClientTracker}
     */
    ClientTracker create2dClientTracker(String uri_);

    /**
     * Create a new {@link com.evvivo.tracker.ClientTracker} for 2D tracking with extended tracking of the given targets.
     *
     * @param uri_ The URL of the target collection.
     * @param extendedTrackingTargets_ Targets to extend and register.
     * @return {@link com.evvivo.tracker.ClientTracker}
     */
    ClientTracker create2dClientTracker(String uri_, String[] extendedTrackingTargets_);

    /**
     * Create a new {@link com.evvivo.tracker.CloudTracker}.
     *
     * @param authenticationToken_ Authentication token of the collection that should be loaded for the Cloud Recognition.
     * @param collectionId_ CollectionId of the collection that should be loaded for the Cloud Recognition.
     * @return {@link com.evvivo.tracker.CloudTracker}
     */
    CloudTracker create2dCloudTracker(String authenticationToken_, String collectionId_);

    /**
     * Create a new {@link com.evvivo.tracker.CloudTracker} for Cloud Recognition on a collection and extended
     * tracking of the given targets.
     *
     * @param authenticationToken_ Authentication token of the collection that should be loaded for the Cloud Recognition.
     * @param collectionId_ CollectionId of the collection that should be loaded for the Cloud Recognition.
     * @param extendedTrackingTargets_ Targets to Extend and register.
     * @return {@link com.evvivo.tracker.CloudTracker}
     */
    CloudTracker create2dCloudTracker(String authenticationToken_, String collectionId_, String[] extendedTrackingTargets_);

    /**
     * Destroy a tracker object.
     *
     * This method unregisters a tracker from the core.
     *
     * @param tracker_ Object implementing {@link com.evvivo.tracker.ClientTracker}, {@link com.evvivo.tracker.CloudTracker} for unregistration.
     */
    void destroyTracker(Tracker tracker_);

    /**
     * This enum type holds all possible values to communicate the server region to the TrackerManager.
     *
     * @see com.evvivo.tracker.TrackerManager#setCloudRecognitionServerRegion(com.evvivo.tracker.TrackerManager.ServerRegion)
     */
    enum ServerRegion {
        /**
         * Cloud recognition server in Americas region.
         */
        AMERICAS,
        /**
         * Cloud recognition server in China.
         */
        CHINA,
        /**
         * Cloud recognition server in Europe region.
         */
        EUROPE
    }
}
