package com.evvivo.common.camera.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.evvivo.ShadowPhoneCamera;
import com.evvivo.common.camera.CameraSettings.CameraFocusMode;
import com.evvivo.common.plugins.internal.PluginManagerInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewARTest {
    private final List<String> events = new ArrayList<>();
    private CameraPreviewAR preview;

    @Before
    public void setUp() {
        // The preview's camera is this one, under id 0.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        preview = new CameraPreviewAR(activity, activity, new CameraPreviewListener() {
            public void onCameraOpened(Camera camera) { events.add("open"); }
            public void onCameraReleased() { events.add("released"); }
            public void onCameraOpenFailure() { events.add("failure"); }
        }, new PluginManagerInternal(0));
    }

    @Test
    public void findClosestPreviewSize() {
        Camera camera = Camera.open(0);
        Camera.Size small = camera.new Size(352, 288);
        Camera.Size wide = camera.new Size(720, 480);
        Camera.Size exact = camera.new Size(640, 480);
        // An exact match wins. Without one, 720x480 is closer to 640x480 than 352x288. An empty or
        // null list gives null.
        assertSame(exact, CameraPreviewBase.findClosestPreviewSize(List.of(small, wide, exact), 640, 480));
        assertSame(wide, CameraPreviewBase.findClosestPreviewSize(List.of(small, wide), 640, 480));
        assertNull(CameraPreviewBase.findClosestPreviewSize(Collections.<Camera.Size>emptyList(), 640, 480));
        assertNull(CameraPreviewBase.findClosestPreviewSize(null, 640, 480));
    }

    @Test
    public void zoomPicksTheClosestSupportedRatio() {
        preview.start();
        // Ratios 100, 150, 200, 300.
        float[] requests = {0.5f, 1.3f, 1.8f, 2.4f, 10f};
        // 0.5 gives 100; 1.3 gives 150 (0.2 against 0.3); 1.8 and 2.4 both give 200; 10 gives 300,
        // the largest ratio.
        int[] indexes = {0, 1, 2, 2, 3};
        for (int i = 0; i < requests.length; i++) {
            preview.setZoom(requests[i]);
            assertEquals(indexes[i], preview.camera.getParameters().getZoom());
        }
    }

    @Test
    public void focusModeMapsBothWays() {
        preview.start();
        Camera.Parameters parameters = preview.camera.getParameters();
        preview.setFocusMode(CameraFocusMode.CONTINUOUS);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertEquals(CameraFocusMode.CONTINUOUS, preview.getFocusMode());
        // The mapping is not one-to-one: OFF sets auto, which reads back as ONCE. Any mode other
        // than auto, such as fixed, reads as CONTINUOUS.
        preview.setFocusMode(CameraFocusMode.OFF);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(CameraFocusMode.ONCE, preview.getFocusMode());
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        assertEquals(CameraFocusMode.CONTINUOUS, preview.getFocusMode());
    }

    @Test
    public void stopBeforeOpenReportsFailureAndTheNextStartOpens() throws InterruptedException {
        // Started off the UI thread, the open waits for the main looper.
        Thread engine = new Thread(new Runnable() {
            public void run() { preview.start(); }
        });
        engine.start();
        engine.join();
        // Stopping before the main looper runs the pending open makes that open report a failure
        // and leave no camera.
        preview.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preview.camera);

        // On the UI thread, start opens the camera at once.
        preview.start();
        assertNotNull(preview.camera);
        preview.stop();
        assertEquals(List.of("failure", "open", "released"), events);
    }

    @Test
    public void startAfterACameraErrorOpensAFreshCamera() {
        preview.start();
        Camera failed = preview.camera;
        // setCamera installs the preview's error callback, which the test then fires as a dead
        // camera server.
        preview.setCamera(failed);
        ReflectionHelpers.<Camera.ErrorCallback>getField(failed, "mErrorCallback")
                .onError(Camera.CAMERA_ERROR_SERVER_DIED, failed);
        preview.stop();
        preview.start();
        // After the error, start opens a new camera instead of reusing the failed one.
        assertNotSame(failed, preview.camera);
        assertFalse(shadowOf(preview.camera).isReleased());
    }

    @Test
    public void flashNeedsATorchAndAFlashUnit() {
        preview.start();
        Camera.Parameters parameters = preview.camera.getParameters();
        // With no torch among the flash modes, the flash stays off.
        parameters.set("flash-mode-values", "off,on");
        preview.setFlashLightEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());

        // Without any flash mode the camera has no flash unit, so enabling changes nothing and
        // reports false.
        parameters.remove("flash-mode");
        preview.setFlashLightEnabled(true);
        assertNull(parameters.getFlashMode());
        assertFalse(preview.isFlashLightEnabled());
    }
}
