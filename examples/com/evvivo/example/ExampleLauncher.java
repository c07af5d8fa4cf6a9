package com.evvivo.example;

import android.hardware.Camera;

import com.evvivo.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of the example: Robolectric plays a phone with one back camera, starts
 * ExampleActivity, lets the camera deliver one preview frame, then pauses and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleLauncher.PhoneCamera.class)
public class ExampleLauncher {

    /** The phone's camera, remembering the camera the app opened so it can deliver a frame. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowPhoneCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    @Test
    public void runExample() {
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class)
                .create().start().resume();

        Camera.Size previewSize = PhoneCamera.opened.getParameters().getPreviewSize();
        Shadows.shadowOf(PhoneCamera.opened).invokePreviewCallback(new byte[previewSize.width * previewSize.height * 3 / 2]);

        controller.pause().stop().destroy();
    }
}
