/*
 * Feeds device alignment from an OrientationManager into native code: on start the service
 * registers itself as a listener and forwards each alignment matrix through a native call,
 * ignoring rotation, accuracy and status. The manager exists only after init(), and state follows
 * start and stop for isRunning.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.Lifecycle;
import com.evvivo.common.jni.internal.NativeBinding;

public class SensorService extends NativeBinding implements Lifecycle, OrientationListener {
    private final Context context;

    private OrientationManager orientationManager;

    private LifecycleState state = LifecycleState.STOPPED;

    public SensorService(Context context, long nativeSdkPtr) {
        this.context = context;
        // The native object is created before the SDK pointer is passed to it.
        createNative();
        setNativeSDKPtr(nativeSdkPtr);
    }

    @Override
    public boolean init(Object param) {
        // Constructing the manager already starts its processing thread, though sensors register
        // only on start.
        orientationManager = new OrientationManager(context, SensorManager.SENSOR_DELAY_FASTEST);
        return true;
    }

    @Override
    public boolean start() {
        // Without init() there is no manager: start and stop do nothing, state stays
        // STOPPED, and start still returns true.
        if (orientationManager != null) {
            state = LifecycleState.STARTED;
            // start() runs before addListener, so the manager is active when the first listener
            // arrives and registers the sensors at that point.
            orientationManager.start();
            orientationManager.addListener(this);
        }
        return true;
    }

    @Override
    public void stop() {
        if (orientationManager != null) {
            state = LifecycleState.STOPPED;
            // stop() has already unregistered the sensors, so the following removal only empties
            // the list.
            orientationManager.stop();
            orientationManager.removeListener(this);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        if(orientationManager != null){
            orientationManager.destroy();

            // destroyNative runs only if init() was called.
            destroyNative();
        }
    }

    @Override
    public boolean isRunning() {
        return state.equals(LifecycleState.STARTED);
    }

    @Override
    public String getName() {
        return "sensors";
    }

    @Override
    public void onDeviceAlignmentChanged(float[] alignment, float calibrationAccuracy) {
        // Runs on the manager's processing thread while the manager lock is held.
        updateDeviceAlignment(alignment, calibrationAccuracy);
    }

    @Override
    public void onRotationChanged(int rotation) {
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    private native void updateDeviceAlignment(float[] values, float calibrationStatus);

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    private native void setNativeSDKPtr(long nativeSdkPtr);
}
