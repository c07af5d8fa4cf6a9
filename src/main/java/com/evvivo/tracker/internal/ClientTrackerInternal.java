/*
 * Client tracker that reports load errors and load completion to its listeners; the manager that
 * creates it also serves as its adapter.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.Tracker;

public class ClientTrackerInternal extends BaseTrackerInternal<ClientTracker, ClientTrackerEventListener> implements ClientTracker {

    private final String trackerUrl;

    public ClientTrackerInternal(TrackerManagerInternal manager_, Tracker.TrackingType trackingType_, String url_) {
        super(trackingType_, manager_);
        this.trackerUrl = url_;
    }

    @SuppressWarnings("unused")
    protected void errorLoading(String message) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onErrorLoading(this, message);
        }
    }

    @SuppressWarnings("unused")
    protected void trackerFinishedLoading(String trackerFilePath_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTrackerFinishedLoading(this, trackerFilePath_);
        }
    }
}
