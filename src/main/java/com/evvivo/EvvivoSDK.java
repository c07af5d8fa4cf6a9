package com.evvivo;

import android.content.Context;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.tracking.TrackingMapRecorder;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tracker.TrackerManager;

/**
 * Facade that forwards every call to one EvvivoSDKInternal; the rendering mode is fixed at
 * construction and cannot change later.
 */
public class EvvivoSDK {
    private final EvvivoSDKInternal _evvivoSDKInternal;

    public EvvivoSDK(final InternalRendering internalRendering)
    {
        _evvivoSDKInternal = new EvvivoSDKInternal(internalRendering);
    }

    public EvvivoSDK(final ExternalRendering externalRendering)
    {
        _evvivoSDKInternal = new EvvivoSDKInternal(externalRendering);
    }

    /**
     * Returns the view owned by the internal SDK; calling it again does not create a new view
     * here.
     */
    public RenderSurfaceView setupEvvivoGLSurfaceView()
    {
        return _evvivoSDKInternal.getRenderSurfaceView();
    }

    public TrackerManager getTrackerManager() { return _evvivoSDKInternal.getTrackerManager(); }

    public String getVersion() {
        return _evvivoSDKInternal.getVersion();
    }

    public CameraManager getCameraManager()
    {
        return _evvivoSDKInternal.getCameraManager();
    }

    public PluginManager getPluginManager() {
        return _evvivoSDKInternal.getPluginManager();
    }

    public TrackingMapRecorder getTrackingMapRecorder() {
        return _evvivoSDKInternal.getTrackingMapRecorder();
    }



    /**
     * Initializes the Evvivo SDK.
     *
     * @param context The current application context.
     * @param activityContext The current activity context.
     * @param startupConfiguration The startup configuration.
     */
    public void onCreate(Context context, Context activityContext, EvvivoSDKStartupConfiguration startupConfiguration) {
        _evvivoSDKInternal.initialize(context, activityContext, startupConfiguration);
    }


    /**
     * Pauses the Evvivo SDK.
     */
    public void onPause() {
        _evvivoSDKInternal.pause();
    }

    /**
     * Resumes the Evvivo SDK.
     */
    public void onResume() {
        _evvivoSDKInternal.resume();
    }

    /**
     * Destroys the Evvivo SDK.
     */
    public void onDestroy() {
        _evvivoSDKInternal.destroy();
    }
}
