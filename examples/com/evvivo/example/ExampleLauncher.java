package com.evvivo.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.evvivo.ShadowPhoneCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of the example: Robolectric plays a phone with one back camera, an
 * accelerometer and a magnetic field sensor, starts ExampleActivity, lets the sensors report the
 * phone lying flat and the camera deliver one preview frame, then pauses and destroys it. The
 * app's data holds its logo, a plain square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ExampleLauncher.PhoneCamera.class)
public class ExampleLauncher {

    /** The phone's camera, remembering the camera the app opened so it can deliver a frame. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowPhoneCamera {
        /**
         * This is static so the test can read it after Robolectric calls open. It holds the last
         * camera opened and is null until the activity opens one.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // This delegates to Robolectric's ShadowCamera, so the returned camera has a shadow
            // that can invoke preview callbacks.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    @Test
    public void runExample() throws IOException, InterruptedException {
        // A 48x48 square in one opaque colour. It is written before the activity is built, so
        // onCreate finds logo.png.
        Bitmap logo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFF1E88E5);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logo.png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Exactly one back-facing camera is registered before the activity resumes.
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class)
                .create().start().resume();

        // There are 100 paired readings. Gravity of 9.81 on z with none on x or y means the phone
        // lies flat, face up. Timestamps 0 to 99 keep the readings in order.
        for (int i = 0; i < 100; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f})
                    .setTimestamp(i).build(), accelerometer);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 20, -40})
                    .setTimestamp(i).build(), magnetometer);
        }

        // The logo loads on a background thread and is shown from the main thread.
        for (int i = 0; i < 2500 && controller.get().logo.getDrawable() == null; i++) {
            // At most 2500 rounds of a 2 ms sleep, so at least 5 seconds in all. Idling the main
            // looper runs the posted work that sets the drawable.
            Thread.sleep(2);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }

        Camera.Size previewSize = PhoneCamera.opened.getParameters().getPreviewSize();
        // The frame length is width*height*3/2, the size of a YUV 4:2:0 frame such as NV21. For
        // example, 640x480 gives 460800 bytes, all zero.
        Shadows.shadowOf(PhoneCamera.opened).invokePreviewCallback(new byte[previewSize.width * previewSize.height * 3 / 2]);

        // Pause runs the activity's recording stop and SDK pause. Destroy runs the SDK teardown.
        controller.pause().stop().destroy();
    }
}
