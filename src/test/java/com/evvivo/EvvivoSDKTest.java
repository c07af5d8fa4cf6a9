/*
 * Runs EvvivoSDK on a plain Robolectric Activity, with shadows that log into the static calls list
 * what reaches the native engine's start and the renderer's surface and draw methods, in order.
 * setUp clears that log and adds a back camera. The start helper also records camera listener
 * events before calling onCreate. Every test that builds an SDK destroys it, and the after-check
 * fails if the thread named "Sensor events processor" is still alive. The tests cover internal and
 * external rendering, the version, the startup configuration, and the field of view reported to
 * the renderer.
 */
package com.evvivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.RenderSurfaceView;
import com.evvivo.common.rendering.internal.NativeRenderer;
import com.evvivo.common.rendering.internal.RenderExtensionHolder;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.stubs.ShadowEvvivoSDKInternal;
import com.evvivo.stubs.ShadowNativeRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The SDK's start, lifecycle and rendering, as an app's Activity runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EvvivoSDKTest.RecordingEngine.class, EvvivoSDKTest.RecordingRenderer.class})
public class EvvivoSDKTest {
    /** What reached the native engine and renderer, in order. */
    static final List<String> calls = new ArrayList<>();

    // Logs the license key, texture id and package name, then calls the parent shadow so that its
    // own startup still runs.
    @Implements(EvvivoSDKInternal.class)
    public static class RecordingEngine extends ShadowEvvivoSDKInternal {
        @Implementation
        @Override
        protected void startEvvivoCore(String licenseKey, int textureId, String packageName) {
            calls.add("start " + licenseKey + " " + textureId + " " + packageName);
            super.startEvvivoCore(licenseKey, textureId, packageName);
        }
    }

    // Replaces three native renderer methods with logging; the field of view is rounded to one
    // decimal so that strings compare exactly, for example 60.04 gives round(600.4) = 600, then
    // 60.0.
    @Implements(NativeRenderer.class)
    public static class RecordingRenderer extends ShadowNativeRenderer {
        @Implementation
        protected void onSurfaceChangedWithScreenOrientationUpdate(int width, int height, int rotation, float horizontalFov) {
            calls.add("orientation " + width + "x" + height + " " + rotation + " " + Math.round(horizontalFov * 10) / 10f);
        }

        @Implementation
        protected void onSurfaceChanged(int width, int height) {
            calls.add("changed " + width + "x" + height);
        }

        @Implementation
        protected void onDrawFrame() {
            calls.add("draw");
        }
    }

    // Per test instance, filled by the listener that start() sets.
    private final List<String> cameraEvents = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // calls is static and outlives each test, so it must be emptied here; the back camera
        // added next gets id 0.
        calls.clear();
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void noSensorThreadLeft() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Sensor events processor")) {
                // Waits up to 2 s for the thread to end before asserting, because it may still be
                // finishing after onDestroy.
                thread.join(2000);
                assertFalse("the sensor thread ends with the SDK", thread.isAlive());
            }
        }
    }

    private void start(EvvivoSDK sdk, EvvivoSDKStartupConfiguration configuration) {
        // The listener is set before onCreate so that the camera's first open is recorded.
        sdk.getCameraManager().setListener(new CameraManagerListener() {
            public void onCameraOpen(Camera camera) { cameraEvents.add("open"); }
            public void onCameraReleased() { cameraEvents.add("released"); }
            public void onCameraOpenFailure() { cameraEvents.add("failure"); }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, configuration);
    }

    @Test
    public void internalRenderingRendersThroughTheHolderThirtyTimesASecondWhileResumed() {
        final List<String> extensionCalls = new ArrayList<>();
        EvvivoSDK sdk = new EvvivoSDK(() -> new RenderExtension() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) { extensionCalls.add("created"); }
            public void onSurfaceChanged(GL10 gl, int width, int height) { extensionCalls.add("changed"); }
            public void onDrawFrame(GL10 gl) { extensionCalls.add("draw"); }
            public void onResume() { }
            public void onPause() { }
        });
        start(sdk, new EvvivoSDKStartupConfiguration(0));
        RenderSurfaceView view = sdk.setupEvvivoGLSurfaceView();
        ShadowRecordingGLSurfaceView shadowView = Shadow.extract(view);
        // In internal rendering the view's renderer is the holder that forwards to both the
        // extension and the native renderer.
        assertTrue(shadowView.renderer instanceof RenderExtensionHolder);

        // Null GL arguments are enough here because the native side is shadowed; one draw reaches
        // both the extension and the native log.
        shadowView.renderer.onSurfaceCreated(null, null);
        shadowView.renderer.onDrawFrame(null);
        assertEquals(List.of("created", "draw"), extensionCalls);
        assertTrue(calls.contains("draw"));

        sdk.onResume();
        // This advances the main looper by one second. With an interval of 1000 / 30 = 33 ms, the
        // renderer posts run at 0, 33, ..., 990, which is 31 requests; the range allows 29 to 31.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int requests = shadowView.renderRequests;
        assertTrue("about 30 renders a second: " + requests, requests >= 29 && requests <= 31);

        sdk.onPause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After pause, the updater's callback is removed, so a further second adds no render
        // requests.
        assertEquals(requests, shadowView.renderRequests);

        sdk.onResume();
        sdk.onPause();
        sdk.onDestroy();
        // Each resume and pause, together with destroy, leaves one open/released pair; two cycles
        // give two pairs.
        assertEquals(List.of("open", "released", "open", "released"), cameraEvents);
    }

    @Test
    public void externalRenderingHandsTheHostTheRenderExtension() {
        final RenderExtension[] received = new RenderExtension[1];
        // In external rendering the host is given the extension through this callback, and no view
        // is created.
        EvvivoSDK sdk = new EvvivoSDK(extension -> received[0] = extension);
        start(sdk, new EvvivoSDKStartupConfiguration(0));
        assertNull(sdk.setupEvvivoGLSurfaceView());
        // Drops the engine's start entry so that only the extension's effects are compared.
        calls.clear();

        received[0].onSurfaceCreated(null, null);
        received[0].onSurfaceChanged(null, 640, 480);
        received[0].onSurfaceChanged(null, 480, 640);
        received[0].onDrawFrame(null);
        // The rotation goes to the engine on the first change only; 60 degrees at zoom 1.
        assertEquals(List.of("orientation 640x480 0 60.0", "changed 640x480", "changed 480x640", "draw"), calls);

        // Here the extension's pause and resume release and reopen the camera, so with onCreate's
        // open and onDestroy's release the list holds two pairs.
        received[0].onPause();
        received[0].onResume();
        sdk.onDestroy();
        assertEquals(List.of("open", "released", "open", "released"), cameraEvents);
    }

    @Test
    public void getVersionAnswersTheEnginesVersion() {
        EvvivoSDK sdk = new EvvivoSDK(() -> null);
        start(sdk, new EvvivoSDKStartupConfiguration(0));
        // The version is the shadow engine's constant, passed through unchanged.
        assertEquals(ShadowEvvivoSDKInternal.VERSION, sdk.getVersion());
        sdk.onDestroy();
    }

    @Test
    public void startupConfigurationReachesTheCoreAndTheCamera() {
        // Added after setUp's back camera, so the front camera has id 1, which the assertion on
        // the last opened id expects.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        EvvivoSDKStartupConfiguration configuration = new EvvivoSDKStartupConfiguration(7);
        configuration.setLicenseKey("the-key");
        configuration.setCameraPosition(CameraSettings.CameraPosition.FRONT);
        configuration.setCameraFocusMode(CameraSettings.CameraFocusMode.CONTINUOUS);
        EvvivoSDK sdk = new EvvivoSDK(() -> null);
        start(sdk, configuration);

        // Only the engine start is logged, carrying the license key, texture id 7 and the
        // Activity's package name.
        assertEquals(List.of("start the-key 7 " + activity.getPackageName()), calls);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSame(CameraSettings.CameraPosition.FRONT, sdk.getCameraManager().getCameraPosition());
        assertSame(CameraSettings.CameraFocusMode.CONTINUOUS, sdk.getCameraManager().getFocusMode());
        sdk.onDestroy();

        // With no origin set, or with an empty one, getOrigin falls back to the default; a
        // non-empty origin is kept.
        assertEquals("ORIGIN_DEFAULT", configuration.getOrigin());
        configuration.setOrigin("");
        assertEquals("ORIGIN_DEFAULT", configuration.getOrigin());
        configuration.setOrigin("app");
        assertEquals("app", configuration.getOrigin());
    }

    private String horizontalFovReported(Camera.Parameters parameters) {
        // The native pointer 0 is harmless because NativeRenderer is shadowed. Without parameters,
        // the holder reports its fallback field of view.
        RenderExtensionHolder holder = new RenderExtensionHolder(activity, new NativeRenderer(0), null);
        if (parameters != null) {
            holder.setCameraParameters(parameters);
        }
        calls.clear();
        holder.onSurfaceChanged(null, 640, 480);
        // Relies on the first logged call being the orientation line of the first surface change,
        // and strips its fixed prefix to leave the field of view.
        return calls.get(0).substring("orientation 640x480 0 ".length());
    }

    @Test
    public void fieldOfViewAppliesZoomAndFallsBackOutsideTheValidRanges() {
        // Opens the back camera added in setUp, only to get a parameters object to change.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.setZoom(2);
        // 60 degrees at zoom ratio 200.
        assertEquals("32.2", horizontalFovReported(parameters));
        parameters.setZoom(0);
        parameters.set("horizontal-view-angle", "80");
        // A horizontal angle of 80, a horizontal 60 with a vertical 70, no horizontal angle, and
        // no parameters at all each give the fallback 54.0.
        assertEquals("54.0", horizontalFovReported(parameters));
        parameters.set("horizontal-view-angle", "60");
        parameters.set("vertical-view-angle", "70");
        assertEquals("54.0", horizontalFovReported(parameters));
        parameters.remove("horizontal-view-angle");
        assertEquals("54.0", horizontalFovReported(parameters));
        assertEquals("54.0", horizontalFovReported(null));
    }
}
