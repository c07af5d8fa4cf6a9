/*
 * Shared tracker base that keeps listeners and fans recognition, tracking, loss and
 * extended-quality events out to each of them in registration order, passing itself as the source.
 * Stopping extended tracking goes to the adapter given at construction, which picks the native
 * call by tracker type.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.tracker.Tracker;
import com.evvivo.tracker.TrackerEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTrackerInternal<TrackerType extends Tracker, ListenerType extends TrackerEventListener>
        implements Tracker<ListenerType> {

    /**
     * There is no duplicate check or removal, so a listener added twice gets each event twice.
     */
    protected final List<ListenerType> _listeners = new ArrayList<ListenerType>();
    protected final TrackerAdapter _adapter;
    protected final TrackingType _trackingType;

    protected BaseTrackerInternal(TrackingType trackingType_, TrackerAdapter adapter_) {
        this._trackingType = trackingType_;
        this._adapter = adapter_;
    }

    protected void targetRecognized(String targetName_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTargetRecognized(this, targetName_);
        }
    }

    @SuppressWarnings("unused")
    protected void tracking(RecognizedTarget recognizedTarget_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTracking(this, recognizedTarget_);
        }
    }

    protected void targetLost(String targetName_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTargetLost(this, targetName_);
        }
    }

    protected void updatedExtendedTrackingQuality(String targetName_, int oldTrackingQuality, int newTrackingQuality) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onExtendedTrackingQualityUpdate(this, targetName_, oldTrackingQuality, newTrackingQuality);
        }
    }

    @Override
    public void registerTrackerEventListener(ListenerType listener_) {this._listeners.add(listener_); }

    @Override
    public void stopExtendedTracking() {
        // With TrackerManagerInternal as the adapter, a tracker that is neither a ClientTracker
        // nor a CloudTracker makes this call throw RuntimeException.
        this._adapter.stopExtendedTracking(this);
    }

    @Override
    public TrackingType getTrackingType() {
        return this._trackingType;
    }
}
