package com.evvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.stubs.ShadowEvvivoSDKInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvvivoSDKLifecycleTest {
    @Test
    public void startsOpensCameraAndReleasesItOnPause() {
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();

        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            @Override
            public RenderExtension provideRenderExtension() {
                return null;
            }
        });
        sdk.getCameraManager().setListener(new CameraManagerListener() {
            public void onCameraOpen(Camera camera) { events.add("open"); }
            public void onCameraReleased() { events.add("released"); }
            public void onCameraOpenFailure() { events.add("failure"); }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        assertNotNull(sdk.setupEvvivoGLSurfaceView());
        assertEquals(ShadowEvvivoSDKInternal.VERSION, sdk.getVersion());
        sdk.onResume();
        ShadowLooper.idleMainLooper();
        sdk.onPause();
        sdk.onDestroy();
        assertEquals(List.of("open", "released"), events);
    }
}
