package com.evvivo.common;

/**
 * A service that the ServiceManagerInternal registry starts, stops and passes the host's
 * lifecycle to, by its name.
 */
public interface Lifecycle {
    enum LifecycleState {
        STARTED, STOPPED
    }

    /**
     * The payload type is up to each service, so the interface leaves it untyped.
     */
    boolean init(Object payload);

    boolean start();

    void stop();

    boolean isRunning();

    void onResume();

    void onPause();

    void onDestroy();

    String getName();
}
