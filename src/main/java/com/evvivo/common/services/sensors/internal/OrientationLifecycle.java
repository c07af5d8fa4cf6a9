package com.evvivo.common.services.sensors.internal;

/**
 * Lifecycle of an orientation source: started and stopped by its service, and destroyed with it.
 */
public interface OrientationLifecycle {
    void onResume();

    void onPause();

    void start();

    void stop();

    void onDestroyed();

    void destroy();
}
