package com.evvivo.stubs;

import android.content.res.AssetManager;

import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.services.internal.ServiceManagerInternal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native AR engine (not rebuilt here): the answers of EvvivoSDKInternal's native
 * methods that the Java side needs to run. Every native method not shadowed here stays
 * Robolectric's no-op. The stand-in has no licence check: it reads no key as valid and grants
 * nothing for one.
 */
@Implements(EvvivoSDKInternal.class)
public class ShadowEvvivoSDKInternal {
    public static final String VERSION = "stand-in-engine-1.0";

    private static final Map<Long, ShadowEvvivoSDKInternal> ENGINES = new HashMap<>();
    private static long lastHandle = 0;

    private final long handle;
    private ServiceManagerInternal serviceManager;

    public ShadowEvvivoSDKInternal() {
        synchronized (ENGINES) {
            handle = ++lastHandle;
            ENGINES.put(handle, this);
        }
    }

    /**
     * The engine behind a native SDK handle, for the other stand-ins.
     */
    static ShadowEvvivoSDKInternal engine(long handle) {
        synchronized (ENGINES) {
            return ENGINES.get(handle);
        }
    }

    @Implementation
    protected long getNativeSDKPtr() {
        return handle;
    }

    @Implementation
    protected String getVersion() {
        return VERSION;
    }

    /**
     * The core is handed the registry of the services it starts and stops.
     */
    @Implementation
    protected void createEvvivoCore(ServiceManagerInternal serviceManager, AssetManager assetManager,
                                    String coreDocumentsDirectoryRoot_, String coreDocumentsDirectory_) {
        this.serviceManager = serviceManager;
    }

    /**
     * What the engine does when it starts: it sets up and starts the sensors, then the camera.
     */
    @Implementation
    protected void startEvvivoCore(String licenseKey, int textureId, String packageName) {
        serviceManager.initService("sensors", null);
        startServices();
    }

    void startServices() {
        serviceManager.startService("sensors");
        serviceManager.startService("camera");
    }

    void stopServices() {
        serviceManager.stopService("camera");
        serviceManager.stopService("sensors");
    }

    @Resetter
    public static void reset() {
        synchronized (ENGINES) {
            ENGINES.clear();
        }
    }
}
