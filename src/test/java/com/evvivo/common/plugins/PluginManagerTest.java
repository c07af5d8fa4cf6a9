package com.evvivo.common.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.ShadowPhoneCamera;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.internal.PlatformCamera;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.rendering.InternalRendering;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginManagerTest.ShadowEnginePlatformCamera.class)
public class PluginManagerTest {
    /** Records the frames that reach the engine. */
    @Implements(PlatformCamera.class)
    public static class ShadowEnginePlatformCamera {
        /**
         * Static, so it outlives a single test and is cleared at the start of the test that reads
         * it.
         */
        static final List<byte[]> updates = new ArrayList<>();

        /**
         * Under Robolectric this replaces PlatformCamera.Update, so each frame is recorded instead
         * of running the real method.
         */
        @Implementation
        protected void Update(byte[] value, int length) {
            updates.add(value);
        }
    }

    @Test
    public void registeredPluginGetsEveryFrameUntilRemoved() {
        // Leftover frames from an earlier run would break the exact list comparison further down.
        ShadowEnginePlatformCamera.updates.clear();
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Camera> opened = new ArrayList<>();
        final List<Frame> frames = new ArrayList<>();
        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            public RenderExtension provideRenderExtension() { return null; }
        });
        sdk.getCameraManager().setListener(new CameraManagerListener() {
            public void onCameraOpen(Camera camera) { opened.add(camera); }
            public void onCameraReleased() { }
            public void onCameraOpenFailure() { }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        Plugin plugin = new Plugin("recorder") {
            public void cameraFrameAvailable(Frame cameraFrame) { frames.add(cameraFrame); }
            public void update(RecognizedTarget[] recognizedTargets) { }
        };
        sdk.getPluginManager().registerPlugin(plugin);
        // The same plugin is registered twice, yet the single frame count below shows it is called
        // once per frame.
        sdk.getPluginManager().registerPlugin(plugin);

        Camera camera = opened.get(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame is 1.5 bytes per pixel, so a 640x480 preview needs 460800 bytes.
        byte[] buffer = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(buffer);
        assertEquals(1, frames.size());
        // The plugin is expected to get the camera's own array, not a copy.
        assertSame(buffer, frames.get(0).getData());
        assertEquals(size.width, frames.get(0).getSize().getWidth());
        assertEquals(size.height, frames.get(0).getSize().getHeight());
        assertEquals(List.of(buffer), ShadowEnginePlatformCamera.updates);
        // The buffer must be handed back to the camera, or later previews would have no buffer to
        // fill.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(buffer));

        sdk.getPluginManager().removePlugin(plugin);
        shadowOf(camera).invokePreviewCallback(buffer);
        assertEquals(1, frames.size());
        // Once the plugin is removed, frames still reach the engine; only the plugin stops hearing
        // of them.
        assertEquals(2, ShadowEnginePlatformCamera.updates.size());
        sdk.onDestroy();
    }
}
