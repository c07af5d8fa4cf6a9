package com.evvivo.tracker;

import org.json.JSONObject;

/**
 * Events of a {@link CloudTracker}.
 */
public interface CloudTrackerEventListener extends TrackerEventListener<CloudTracker> {
    /**
     * Called when the cloud tracker has finished loading.
     */
    void onTrackerFinishedLoading(CloudTracker cloudTracker_);

    /**
     * Called instead when loading fails, with the error's message.
     */
    void onTrackerLoadingError(CloudTracker cloudTracker_, String errorMessage_);

    /**
     * @param targetInfo_ the recognized target's information, or null when it is not JSON.
     */
    void onRecognitionSuccessful(CloudTracker cloudTracker_, boolean recognized_, JSONObject targetInfo_);

    /**
     * Reports a recognition request that failed, with an error code and message.
     */
    void onRecognitionFailed(CloudTracker cloudTracker_, int errorCode_, String errorMessage_);

    /**
     * @param suggestedInterval_ the interval the server suggests for continuous recognition.
     */
    void onRecognitionInterruption(CloudTracker cloudTracker_, double suggestedInterval_);
}
