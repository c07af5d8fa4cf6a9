package com.evvivo;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's ShadowCamera configured as a phone's camera: besides its preview sizes, it reports
 * its view angles, zoom ratios, focus modes and a torch, and its open can be made to fail.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    /**
     * Appended to the stock parameters. max-zoom is the highest index into zoom-ratios, which are
     * in hundredths, so index 2 means 2x.
     */
    private static final String PHONE_PARAMETERS = "horizontal-view-angle=60;vertical-view-angle=45"
            + ";zoom-supported=true;max-zoom=3;zoom=0;zoom-ratios=100,150,200,300"
            + ";focus-mode=auto;focus-mode-values=auto,continuous-video;max-num-focus-areas=1"
            + ";flash-mode=off;flash-mode-values=off,torch";

    /**
     * Static, so it applies to every camera and survives between tests until reset.
     */
    private static boolean openFails;
    private boolean configured;

    /**
     * Makes Camera.open throw, as when another app holds the camera, until called with false.
     */
    public static void failOpens(boolean fails) {
        openFails = fails;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (openFails) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // Only on the first call, so that values a test or the SDK set later are not reset. In
        // unflatten, later keys win over the stock defaults.
        if (!configured) {
            configured = true;
            String defaults = parameters.flatten();
            parameters.unflatten(defaults + ";" + PHONE_PARAMETERS);
        }
        return parameters;
    }

    /**
     * Adds a camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*) under the next id.
     */
    public static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        // Ids follow the current count: the first camera added gets id 0, the next 1.
        addCameraInfo(Camera.getNumberOfCameras(), info);
    }
}
