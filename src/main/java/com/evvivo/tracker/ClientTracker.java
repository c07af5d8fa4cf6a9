package com.evvivo.tracker;

/**
 * A tracker that recognizes and tracks the targets of a target collection or a 3D map loaded on
 * the device.
 */
public interface ClientTracker extends Tracker<ClientTrackerEventListener> {
}
