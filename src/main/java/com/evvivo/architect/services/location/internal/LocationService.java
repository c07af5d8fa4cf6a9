/*
 * Wraps a native-backed location interface as a platform service. initNative creates the interface
 * and returns its native pointer, start notifies the listener and marks the service started, stop
 * only marks it stopped, and destroy releases the native side through the interface made in
 * initNative.
 */
package com.evvivo.architect.services.location.internal;

import com.evvivo.common.PlatformService;

public class LocationService implements PlatformService {
    public static final String SERVICE_NAME = "location";

    private AndroidLocationServiceInterface locationInterface;
    private LocationServiceListener listener;
    /**
     * Stays null until start is first called, so isStarted reports false before then.
     */
    private State state;

    public LocationService(LocationServiceListener locationServiceListener) {
        listener = locationServiceListener;
    }

    @Override
    public long initNative(long locationServicePointer) {
        locationInterface = new AndroidLocationServiceInterface();

        return locationInterface.getNativePtr();
    }

    @Override
    public boolean start() {
        listener.onLocationServiceStarted();
        state = State.STARTED;
        return true;
    }

    @Override
    public boolean isStarted() {
        return state == State.STARTED;
    }

    @Override
    public void stop() {
        state = State.STOPPED;
    }

    @Override
    public void destroy() {
        locationInterface.destroyNative();
    }

    public AndroidLocationServiceInterface getLocationInterface() {
        return locationInterface;
    }
}
