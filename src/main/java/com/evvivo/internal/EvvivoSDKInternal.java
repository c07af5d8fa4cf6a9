/*
 * Sets up and runs the SDK. It loads the native library, builds the native core, and wires up the
 * Java services, camera, renderer and tracker manager, which all share the core's native SDK
 * pointer. One of the two public constructors fixes the rendering mode, and initialize must run
 * before resume, pause, destroy or the manager getters, since it fills the fields they use. Camera
 * open, release and failure events arrive here through CameraPreviewListener; each opened camera
 * is configured and then, if a CameraManager was requested, forwarded to it.
 */
package com.evvivo.internal;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.os.Environment;

import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.internal.CameraManagerImpl;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.camera.internal.CameraPreviewAR;
import com.evvivo.common.camera.internal.CameraPreviewListener;
import com.evvivo.common.camera.internal.PlatformCamera;
import com.evvivo.common.jni.internal.NativeBinding;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.plugins.internal.PluginManagerInternal;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderExtensionHolder;
import com.evvivo.common.rendering.internal.RenderUpdater;
import com.evvivo.common.rendering.internal.RenderingGate;
import com.evvivo.common.services.sensors.internal.SensorService;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.common.tracking.internal.TrackingMapRecorderInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.services.internal.ServiceManagerInternal;
import com.evvivo.tracker.TrackerManager;
import com.evvivo.tracker.internal.TrackerManagerInternal;

import java.io.File;

public class EvvivoSDKInternal extends NativeBinding implements CameraPreviewListener {

    private static final String CORE_DIRECTORY_NAME = "evvivo-sdk-core";

    /**
     * Stays 0 until initialize reads it from the core, right after createEvvivoCore. Every
     * native-backed helper built here receives this value.
     */
    private long nativeSDKPtr;

    private Context applicationContext;

    private TrackerManagerInternal trackerManager = null;
    private ServiceManagerInternal serviceManager = null;
    private AssetManager assetManager = null;

    private CameraPreviewAR cameraController = null;
    private RenderSurfaceView renderSurfaceView = null;

    private Camera.Parameters cameraParameters = null;
    private CameraSettings.CameraFocusMode cameraFocusMode = null;

    private PluginManagerInternal pluginManager = null;
    private TrackingMapRecorderInternal trackingMapRecorder = null;

    private enum RenderingMode {
        INTERNAL, EXTERNAL
    }

    private InternalRendering internalRendering = null;
    private ExternalRendering externalRendering = null;

    /**
     * Set only by the public constructors. INTERNAL makes initialize build a RenderSurfaceView and
     * an updater; EXTERNAL makes it hand the extension holder to the caller instead.
     */
    private RenderingMode renderingMode = null;

    /**
     * Absolute storage directory with a trailing separator, e.g. /data/files becomes /data/files/.
     * It is also handed to the tracking map recorder.
     */
    private String storagePath;

    private RenderUpdater renderUpdater = null;
    private RenderExtensionHolder extensionHolder = null;
    private NativeRenderer nativeRenderer = null;

    private CameraManagerImpl cameraManager = null;

    public EvvivoSDKInternal(InternalRendering internalRendering) {
        this();

        this.internalRendering = internalRendering;
        this.renderingMode = RenderingMode.INTERNAL;
    }

    public EvvivoSDKInternal(ExternalRendering externalRendering) {
        this();

        this.externalRendering = externalRendering;
        this.renderingMode = RenderingMode.EXTERNAL;
    }

    /**
     * Both public constructors chain here, so the nativesdk library is loaded before createNative
     * runs. A native method called before loadLibrary would fail to link with
     * UnsatisfiedLinkError.
     */
    private EvvivoSDKInternal() {
        super();
        System.loadLibrary("nativesdk");

        createNative();
    }

    public void initialize(Context hostContext, Context activityContext, EvvivoSDKStartupConfiguration configuration) {
        this.applicationContext = hostContext;
        // Opened first here and closed last in destroy.
        RenderingGate.INSTANCE.open();

        this.assetManager = hostContext.getResources().getAssets();

        serviceManager = new ServiceManagerInternal();

        storagePath = getStorageDirectory(hostContext).getAbsolutePath() + File.separator;

        // The core receives the service manager while it is still empty; the sensor and camera
        // services are added to it below.
        createEvvivoCore(serviceManager, this.assetManager, getCoreDirectory(hostContext)
                .getAbsolutePath(), storagePath);

        // Must come after createEvvivoCore. The plugin manager, sensor service, renderer, tracker
        // manager and, later, each camera's PlatformCamera all receive this pointer.
        this.nativeSDKPtr = getNativeSDKPtr();

        this.pluginManager = new PluginManagerInternal(nativeSDKPtr);

        SensorService sensorService = new SensorService(hostContext, nativeSDKPtr);
        // Registered under a fixed name; the camera controller below is registered under the name
        // it reports for itself.
        serviceManager.addService("sensors", sensorService);

        cameraController = new CameraPreviewAR(hostContext, activityContext, this, pluginManager);
        serviceManager.addService(cameraController.getName(), cameraController);

        cameraController.setCameraPosition(configuration.getCameraPosition());
        // Applied to each camera when it opens; no camera is open yet.
        this.cameraFocusMode = configuration.getCameraFocusMode();

        this.nativeRenderer = new NativeRenderer(this.nativeSDKPtr);

        if (renderingMode == RenderingMode.INTERNAL) {
            // Internal mode uses the extension supplied by internalRendering. External mode passes
            // a null extension and gives the holder to the caller through
            // onRenderExtensionCreated.
            this.extensionHolder = new RenderExtensionHolder(hostContext, this.nativeRenderer, internalRendering.provideRenderExtension());
            this.renderSurfaceView = new RenderSurfaceView(hostContext, this.extensionHolder);
            this.renderUpdater = new RenderUpdater(renderSurfaceView, 30);
        } else if (renderingMode == RenderingMode.EXTERNAL) {
            this.extensionHolder = new RenderExtensionHolder(hostContext, this.nativeRenderer, null);
            this.externalRendering.onRenderExtensionCreated(extensionHolder);
        }

        trackerManager = new TrackerManagerInternal(nativeSDKPtr);

        // The core is started last, once every helper and the tracker manager exist.
        startEvvivoCore(configuration.getLicenseKey(), configuration.getTextureId(), hostContext.getPackageName());
    }

    public void resume() {
        // Rendering resumes first, then cloud trackers restart continuous recognition, then
        // running services resume.
        if (renderingMode == RenderingMode.INTERNAL) {
            renderSurfaceView.onResume();
            renderUpdater.start();
        }
        trackerManager.resumeCloudTrackers();
        serviceManager.onResume();
    }

    public void pause() {
        if (renderingMode == RenderingMode.INTERNAL) {
            // Mirrors resume in reverse: the updater stops before the surface view pauses.
            renderUpdater.stop();
            renderSurfaceView.onPause();
        }

        trackerManager.pauseCloudTrackers();
        serviceManager.onPause();
    }

    public void destroy() {
        // Tears down the renderer, then the services, then the native peer, and finally closes the
        // gate. There are no null checks, so initialize must have run.
        this.nativeRenderer.destroy();
        serviceManager.onDestroy();
        destroyNative();
        RenderingGate.INSTANCE.close();
    }

    public RenderSurfaceView getRenderSurfaceView() {
        return renderSurfaceView;
    }

    public TrackerManager getTrackerManager() {
        return this.trackerManager;
    }

    public CameraManager getCameraManager() {
        // Created on the first call and reused afterwards. Camera events reach it only after this
        // getter has been called once.
        if (this.cameraManager == null) {
            this.cameraManager = new CameraManagerImpl(this.cameraController);
        }

        return this.cameraManager;
    }

    public PluginManager getPluginManager() {
        if (this.pluginManager == null) {
            // initialize already builds the plugin manager, so this fallback only runs before
            // initialize, while nativeSDKPtr is still 0.
            this.pluginManager = new PluginManagerInternal(this.nativeSDKPtr);
        }

        return this.pluginManager;
    }

    public TrackingMapRecorder getTrackingMapRecorder() {
        if (this.trackingMapRecorder == null) {
            // Built lazily from the core pointer and storagePath, so it needs initialize to have
            // run first. Repeated calls return the same recorder.
            this.trackingMapRecorder = new TrackingMapRecorderInternal(this.nativeSDKPtr, storagePath);
        }

        return this.trackingMapRecorder;
    }

    private static File getCoreDirectory(Context context) {
        try {
            // Uses the app files directory plus a fixed subfolder. The result of mkdirs is not
            // checked, and any exception falls back to the files directory itself.
            File file = new File(context.getFilesDir(), CORE_DIRECTORY_NAME);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        } catch (Exception e) {
            return context.getFilesDir();
        }
    }

    private static File getStorageDirectory(Context context) {
        // External app storage is used only while media is mounted; otherwise the core directory
        // doubles as storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath());
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return getCoreDirectory(context);
    }

    public native String getVersion();

    private native void createEvvivoCore(ServiceManagerInternal serviceManager,
                                           AssetManager assetManager,
                                           String coreDocumentsDirectoryRoot_,
                                           String coreDocumentsDirectory_);

    private native void startEvvivoCore(String licenseKey, int textureId, String packageName);

    private native void pauseEvvivoCore();

    private native void resumeEvvivoCore();

    private native long getNativeSDKPtr();

    @Override
    public void onCameraOpened(Camera camera) {
        // Setup order on each open: parameters are read and applied, the native PlatformCamera is
        // attached, the render extension gets the same parameters, and then the controller is
        // initialized and given the configured focus mode.
        cameraParameters = camera.getParameters();
        cameraController.setCamera(camera);
        cameraController.applyParameters(cameraParameters);

        cameraController.setPlatformCamera(new PlatformCamera(nativeSDKPtr));

        extensionHolder.setCameraParameters(cameraParameters);

        cameraController.init(cameraParameters);
        cameraController.setFocusMode(cameraFocusMode);

        // The camera manager is told only if it already exists, that is, if getCameraManager has
        // been called.
        if (cameraManager != null) {
            cameraManager.onCameraOpened(camera, cameraController);
        }
    }

    @Override
    public void onCameraReleased() {
        // Forwarded only to an existing camera manager; otherwise the event is dropped.
        if (cameraManager != null) {
            cameraManager.onCameraReleased();
        }
    }

    @Override
    public void onCameraOpenFailure() {
        if (cameraManager != null) {
            cameraManager.onCameraOpenFailure();
        }
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();
}
