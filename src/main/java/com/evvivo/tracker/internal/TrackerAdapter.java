package com.evvivo.tracker.internal;

import com.evvivo.tracker.Tracker;

/**
 * What a tracker asks of the manager that created it.
 */
public interface TrackerAdapter {
    /**
     * TrackerManagerInternal throws for trackers that are neither client nor cloud trackers.
     */
    void stopExtendedTracking(Tracker tracker);

    void recognizeUsingCloud(Tracker tracker);
}
