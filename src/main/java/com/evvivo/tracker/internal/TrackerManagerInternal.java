/*
 * Factory and adapter for trackers, all sharing one native peer bound to the SDK pointer given at
 * construction. Each created tracker keeps this manager as its adapter, so its
 * stopExtendedTracking and cloud recognize calls come back here and go to the native method for
 * its type. The list of live trackers lets the SDK pause and resume the continuous recognition of
 * every cloud tracker together.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates trackers, registers them with the native core, and routes per-tracker native calls by
 * tracker type. destroyTracker ends a cloud tracker's continuous recognition and removes the
 * tracker from the list.
 */
public class TrackerManagerInternal extends NativeBinding implements TrackerManager, TrackerAdapter {
    private final List<Tracker> trackers;

    public TrackerManagerInternal(long nativeSDKPtr) {
        trackers = new ArrayList<Tracker>();

        // Creates the native peer, then the callback target, then the SDK pointer, all before any
        // tracker can be registered.
        createNative();
        setupCallback(this);

        setNativeSDK(nativeSDKPtr);
    }

    @Override
    public void setCloudRecognitionServerRegion(ServerRegion region) {
        // The core receives the enum constant's name, e.g. EUROPE.
        setCloudServerRegion(region.name());
    }

    @Override
    public ClientTracker create3dClientTracker(String url_) {
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_3D, url_);
        if (!url_.startsWith("file") && !url_.startsWith("http") && !url_.startsWith("www")) {
            url_ = "file://" + url_;
        }
        registerClientTrackerInCore(tracker, "3d", url_, new String[0], false);
        trackers.add(tracker);
        return tracker;
    }

    @Override
    public ClientTracker create2dClientTracker(String url_) {
        if (!url_.startsWith("file") && !url_.startsWith("http") && !url_.startsWith("www")) {
            if (url_.startsWith("/")) {
                url_ = "file:///android_asset" + url_;
            } else {
                url_ = "file:///android_asset/" + url_;
            }
        }

        return create2dClientTracker(url_, new String[0]);
    }

    @Override
    public ClientTracker create2dClientTracker(String url_, String[] extendedTrackingTargets_) {
        ClientTrackerInternal tracker = new ClientTrackerInternal(this, Tracker.TrackingType.Tracking_2D, url_);
        // The tracker is registered in the core before it is added to the list.
        registerClientTrackerInCore(tracker, "2d", url_, extendedTrackingTargets_, false);
        trackers.add(tracker);
        return tracker;
    }

    @Override
    public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionId_) {
        return this.create2dCloudTracker(authenticationToken_, collectionId_, new String[0]);
    }

    @Override
    public CloudTracker create2dCloudTracker(String authenticationToken_, String collectionId_, String[] extendedTrackingTargets_) {
        CloudTrackerInternal tracker = new CloudTrackerInternal(this, authenticationToken_, collectionId_);
        registerCloudTrackerInCore(tracker, authenticationToken_, collectionId_, extendedTrackingTargets_);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Only ClientTracker and CloudTracker are accepted; anything else throws.
     */
    @Override
    public void destroyTracker(Tracker tracker) {
        // ClientTracker is tested first, so an object implementing both interfaces is destroyed as
        // a client tracker. For a cloud tracker, the timer is cancelled before the native destroy,
        // so no further timed recognize is scheduled for it.
        if (tracker instanceof ClientTracker) {
            destroyClientTracker(tracker);
        } else  if (tracker instanceof CloudTracker) {
            ((CloudTracker) tracker).stopContinuousRecognition();
            destroyCloudTracker(tracker);
        } else {
            throw new RuntimeException("This type of tracker is not supported.");
        }
        // Removal uses equals; a tracker not in the list, such as one destroyed twice, is simply
        // not found.
        trackers.remove(tracker);
    }

    @Override
    public void stopExtendedTracking(Tracker tracker) {
        if (tracker instanceof ClientTracker) {
            stopExtendedClientTracking(tracker);
        } else if (tracker instanceof CloudTracker) {
            stopExtendedCloudTracking(tracker);
        } else {
            throw new RuntimeException("This type of tracker is not supported.");
        }
    }

    @Override
    public void recognizeUsingCloud(Tracker tracker) {
        // Also called from a cloud tracker's Timer thread during continuous recognition, not only
        // from the caller's thread.
        recognizeUsingCloudInternal(tracker);
    }

    public void pauseCloudTrackers() {
        for (Tracker tracker: trackers) {
            // Checks the concrete class, so only trackers built by this manager are affected.
            // Pausing keeps each tracker's interval for the later resume.
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).pauseContinuousRecognition();
            }
        }
    }

    public void resumeCloudTrackers() {
        for (Tracker tracker: trackers) {
            // Only trackers that still hold an interval actually restart.
            if (tracker instanceof CloudTrackerInternal) {
                ((CloudTrackerInternal) tracker).resumeContinuousRecognition();
            }
        }
    }

    // BEGIN NATIVE FUNCTIONS

    private native void setCloudServerRegion(String serverRegion);

    private native void setupCallback(TrackerManagerInternal this_);

    private native void registerClientTrackerInCore(ClientTracker tracker_, String trackingType_, String uri_, String[] urls_, boolean extendedTrackingTargets_);

    private native void registerCloudTrackerInCore(CloudTracker tracker_, String authenticationToken_, String collectionId_, String[] extendedTrackingTargetsPlain_);

    private native void setNativeSDK(long nativeSDKPtr_);

    private native void destroyClientTracker(Tracker tracker_);

    private native void destroyCloudTracker(Tracker tracker_);

    private native void stopExtendedClientTracking(Tracker tracker_);

    private native void stopExtendedCloudTracking(Tracker tracker_);

    private native void recognizeUsingCloudInternal(Tracker tracker_);

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    // END NATIVE FUNCTIONS
}
