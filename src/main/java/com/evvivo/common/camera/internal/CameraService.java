/*
 * Picks a camera backend at construction and exposes it as a platform service. initNative, start,
 * stop and destroy are forwarded to the backend, while a local state tracks whether it is started.
 * The service passes itself to the backend as its listener and relays open, release and abort
 * events to its own listener. It also forwards orientation changes to the backend.
 */
package com.evvivo.common.camera.internal;

import android.content.Context;
import android.os.Build;

import com.evvivo.common.PlatformService;
import com.evvivo.common.orientation.internal.OrientationListener;
import com.evvivo.common.startup.StartupConfiguration;

public class CameraService implements PlatformService, CameraServiceListener, OrientationListener {
    public static final String SERVICE_NAME = "camera";

    private State state = State.STOPPED;

    private CameraBackend backend;
    private CameraServiceListener listener;

    public CameraService(Context activityContext, CameraServiceListener cameraServiceListener, StartupConfiguration startupConfiguration, int textureId) {
        // DeviceCamera2 needs both API level LOLLIPOP_MR1 or later and camera2 enabled in the
        // startup configuration. For example, a device on API 21 gets LegacyCamera even with
        // camera2 enabled, because LOLLIPOP_MR1 is API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && startupConfiguration.isCamera2Enabled()) {
            backend = new DeviceCamera2(activityContext, startupConfiguration, this, textureId);
        } else {
            backend = new LegacyCamera(activityContext, startupConfiguration, this, textureId);
        }
        listener = cameraServiceListener;
    }

    @Override
    public long initNative(long cameraServicePointer) {
        return backend.initNative(cameraServicePointer);
    }

    @Override
    public boolean start() {
        // State is set to STARTED before the backend starts, and back to STOPPED when
        // backend.start returns false.
        state = State.STARTED;
        final boolean started = backend.start();
        if (!started) {
            state = State.STOPPED;
        }
        return started;
    }

    @Override
    public boolean isStarted() {
        return state == State.STARTED;
    }

    @Override
    public void stop() {
        // State is cleared before backend.stop, so isStarted already reads false while the backend
        // stops.
        state = State.STOPPED;
        backend.stop();
    }

    @Override
    public void destroy() {
        state = State.STOPPED;
        backend.destroy();
    }

    public final CameraSession getCameraSession() {
        // The cast requires the chosen backend to implement CameraSession; otherwise it throws
        // ClassCastException.
        return (CameraSession)backend;
    }

    @Override
    public void onCameraOpen() {
        if (null != listener) {
            listener.onCameraOpen();
        }
    }

    @Override
    public void onCameraReleased() {
        if (null != listener) {
            listener.onCameraReleased();
        }
    }

    @Override
    public void onCameraOpenAbort() {
        if (null != listener) {
            listener.onCameraOpenAbort();
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        ((OrientationListener)backend).onOrientationChanged(orientation);
    }
}
