/*
 * Adds the two outcomes of loading a client tracker's file to the shared tracker events.
 */
package com.evvivo.tracker;

/**
 * Events of a {@link ClientTracker}.
 */
public interface ClientTrackerEventListener extends TrackerEventListener<ClientTracker> {
    void onTrackerFinishedLoading(ClientTracker clientTracker_, String trackerFilePath_);

    void onErrorLoading(ClientTracker clientTracker_, String errorMessage_);
}
