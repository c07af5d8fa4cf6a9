package com.evvivo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.ShadowPhoneCamera;
import com.evvivo.common.camera.CameraSettings.CameraFocusMode;
import com.evvivo.common.camera.CameraSettings.CameraPosition;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.InternalRendering;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    @Test
    public void controlsTheOpenCameraAndReportsItsEvents() {
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Camera> opened = new ArrayList<>();
        List<String> events = new ArrayList<>();
        EvvivoSDK sdk = startSdk(activity, opened, events);
        CameraManager manager = sdk.getCameraManager();
        // The start opens the back camera once.
        assertEquals(1, opened.size());
        Camera back = opened.get(0);
        assertEquals(CameraPosition.BACK, manager.getCameraPosition());

        manager.enableCameraFlashLight();
        assertTrue(manager.isCameraFlashLightEnabled());
        // The torch mode is used, which ShadowPhoneCamera lists as supported.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        manager.disableCameraFlashLight();
        assertFalse(manager.isCameraFlashLightEnabled());

        manager.setFocusMode(CameraFocusMode.ONCE);
        assertEquals(CameraFocusMode.ONCE, manager.getFocusMode());
        // ONCE requests a single autofocus.
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        manager.setFocusMode(CameraFocusMode.CONTINUOUS);
        assertEquals(CameraFocusMode.CONTINUOUS, manager.getFocusMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, back.getParameters().getFocusMode());

        manager.setZoomLevel(1.6f);
        // 1.6 snaps to the closest ratio, 150 (0.1 away, against 0.4 for 200). The maximum comes
        // from the ratio 300.
        assertEquals(1.5f, manager.getCurrentZoomLevel(), 0f);
        assertEquals(3f, manager.getMaxZoomLevel(), 0f);

        // Choosing the current position does not reopen the camera.
        manager.setCameraPosition(CameraPosition.BACK);
        assertEquals(1, opened.size());
        manager.setCameraPosition(CameraPosition.FRONT);
        assertEquals(2, opened.size());
        assertTrue(shadowOf(back).isReleased());
        // The front camera was added second, so it has id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraPosition.FRONT, manager.getCameraPosition());
        // a front camera without zoom stays at 1
        Camera.Parameters front = opened.get(1).getParameters();
        // Without zoom support, the manager reports 1 for both current and maximum zoom.
        front.remove("zoom-ratios");
        front.set("zoom-supported", "false");
        assertEquals(1f, manager.getCurrentZoomLevel(), 0f);
        assertEquals(1f, manager.getMaxZoomLevel(), 0f);

        sdk.onResume();
        sdk.onPause();
        sdk.onDestroy();
        // The switch released the back camera without a released event. Only the pause reports
        // one, and onDestroy after it adds nothing.
        assertEquals(List.of("open", "open", "released"), events);
        assertTrue(shadowOf(opened.get(1)).isReleased());
    }

    @Test
    public void reportsEachFailedOpenAndOpensOnceTheCameraIsFree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Camera> opened = new ArrayList<>();
        List<String> events = new ArrayList<>();
        // No camera at all, then a camera that opens after a pause and resume.
        EvvivoSDK sdk = startSdk(activity, opened, events);
        // Added after the start has failed, so only a later resume finds it.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        sdk.onPause();
        sdk.onResume();
        sdk.onPause();
        sdk.onDestroy();
        // The first pause has no camera to release. The resume opens it, and the next pause
        // releases it.
        assertEquals(List.of("failure", "open", "released"), events);

        // A camera held by another app at the start, and again at a position switch.
        events.clear();
        ShadowPhoneCamera.failOpens(true);
        sdk = startSdk(activity, opened, events);
        ShadowPhoneCamera.failOpens(false);
        sdk.onPause();
        sdk.onResume();
        ShadowPhoneCamera.failOpens(true);
        sdk.getCameraManager().setCameraPosition(CameraPosition.FRONT);
        ShadowPhoneCamera.failOpens(false);
        sdk.onPause();
        sdk.onDestroy();
        // The failed switch leaves no camera open, so the following pause reports no release.
        assertEquals(List.of("failure", "open", "failure"), events);
    }

    @After
    public void freeTheCamera() {
        // openFails is static, so it is reset here even when a test fails midway.
        ShadowPhoneCamera.failOpens(false);
    }

    /**
     * The listener is set before onCreate, so the open made by the start is recorded.
     */
    private static EvvivoSDK startSdk(Activity activity, final List<Camera> opened, final List<String> events) {
        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            public RenderExtension provideRenderExtension() { return null; }
        });
        sdk.getCameraManager().setListener(new CameraManagerListener() {
            public void onCameraOpen(Camera camera) { opened.add(camera); events.add("open"); }
            public void onCameraReleased() { events.add("released"); }
            public void onCameraOpenFailure() { events.add("failure"); }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        return sdk;
    }
}
