/*
 * Cloud tracker that adds timed continuous recognition on top of the base events. A Timer calls
 * recognize at a fixed rate. By default, recognizing a target stops the timer and losing it
 * restarts the timer with the last interval, until that handling is deactivated. Pause and resume
 * stop and restart the timer but keep the interval, whereas stopContinuousRecognition also forgets
 * it, so no later restart happens.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.CloudTracker;
import com.evvivo.tracker.CloudTrackerEventListener;
import com.evvivo.tracker.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTrackerInternal extends BaseTrackerInternal<CloudTracker, CloudTrackerEventListener> implements CloudTracker {

    private boolean loaded;
    private final String authenticationToken;
    private final String collectionId;
    private Timer continuousTimer = null;
    /**
     * Interval in milliseconds. A non-null value means continuous recognition is wanted and can be
     * restarted.
     */
    private Integer continuousInterval = null;
    private boolean continuousRecognitionHandling = true;

    public CloudTrackerInternal(TrackerManagerInternal manager_, String authenticationToken_, String collectionId_) {
        super(Tracker.TrackingType.Tracking_2D, manager_);
        this.authenticationToken = authenticationToken_;
        this.collectionId = collectionId_;
    }

    @Override
    protected void targetRecognized(String targetName_) {
        super.targetRecognized(targetName_);
        if (continuousRecognitionHandling) {
            stopContinuousRecognitionTimer();
        }
    }

    @Override
    protected void targetLost(String targetName_) {
        super.targetLost(targetName_);
        if (continuousRecognitionHandling) {
            restartContinuousRecognition();
        }
    }

    @Override
    public void startContinuousRecognition(double interval_) {
        // The fraction is cut off, so 1500.9 becomes 1500 ms. Timer rejects a period of 0 or less
        // with IllegalArgumentException, so an interval below 1, such as 0.5, throws.
        this.continuousInterval = (int) interval_;

        if (continuousTimer != null) {
            continuousTimer.cancel();
        }

        // Each call replaces any running timer. The first recognize runs immediately, and later
        // ones run every interval on the Timer's own thread.
        continuousTimer = new Timer();
        continuousTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CloudTrackerInternal.this.recognize();
            }
        }, 0, continuousInterval);

    }

    void stopContinuousRecognitionTimer() {
        if (continuousTimer != null && continuousInterval != null) {
            continuousTimer.cancel();
            continuousTimer = null;
        }
    }

    @Override
    public void stopContinuousRecognition() {
        stopContinuousRecognitionTimer();
        // Clearing the interval after cancelling turns later targetLost and resume calls into
        // no-ops.
        continuousInterval = null;
    }

    @Override
    public void deactivateContinuousRecognitionHandling() {
        continuousRecognitionHandling = false;
    }

    @Override
    public void recognize() {
        this._adapter.recognizeUsingCloud(this);
    }

    protected void trackingData(boolean recognized, String targetInfo_) {
        JSONObject dataObject = null;
        try {
            // An unparsable string leaves dataObject null, and listeners still receive the call
            // with null.
            dataObject = new JSONObject(targetInfo_);
        } catch (JSONException e) {
            // do nothing
        }
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onRecognitionSuccessful(this, recognized, dataObject);
        }
    }

    protected void errorLoading(String message) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTrackerLoadingError(this, message);
        }
    }

    protected void trackerFinishedLoading() {
        loaded = true;
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onTrackerFinishedLoading(this);
        }
    }

    protected void continuousInterruptionEncountered(double suggestedInterval_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onRecognitionInterruption(this, suggestedInterval_);
        }
    }

    protected void recognitionFailed(int errorCode_, String message_) {
        for (int i = 0; i < this._listeners.size(); ++i) {
            this._listeners.get(i).onRecognitionFailed(this, errorCode_, message_);
        }
    }

    private void restartContinuousRecognition() {
        if (continuousInterval != null) {
            // Reuses the stored interval; its int value passes back through
            // startContinuousRecognition as a double, unchanged.
            startContinuousRecognition(continuousInterval);
        }
    }

    public void pauseContinuousRecognition() {
        stopContinuousRecognitionTimer();
    }

    public void resumeContinuousRecognition() {
        restartContinuousRecognition();
    }

    @Override
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @Override
    public String getCollectionId() {
        return collectionId;
    }
}
