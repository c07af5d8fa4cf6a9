package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.ShadowPhoneCamera;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.rendering.InternalRendering;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorServiceTest.ShadowEngineSensors.class)
public class SensorServiceTest {
    /**
     * The engine's side of SensorService: keeps the last device alignment it was handed.
     */
    @Implements(SensorService.class)
    public static class ShadowEngineSensors {
        /**
         * Written on the processing thread and polled from the test thread, so it is volatile.
         */
        static volatile float[] alignment;

        @Implementation
        protected void updateDeviceAlignment(float[] values, float calibrationStatus) {
            // Keeps a copy, so the recorded value does not change if the caller reuses its array.
            alignment = values.clone();
        }
    }

    /**
     * Must match the name of the service's processing thread, or the join check below finds no
     * threads.
     */
    private static final String THREAD_NAME = "Sensor events processor";

    /**
     * Adds the accelerometer and the magnetic field sensor, as a phone has them.
     */
    static ShadowSensorManager phoneSensors(Sensor[] sensors) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // Fills the caller's two-element array: index 0 is the accelerometer, 1 the magnetic
        // field.
        sensors[0] = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors[1] = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(sensors[0]);
        shadow.addSensor(sensors[1]);
        return shadow;
    }

    /**
     * Feeds the same reading often enough for the smoothed values to settle.
     */
    static void feed(ShadowSensorManager shadow, Sensor sensor, float... values) {
        // 400 identical readings with timestamps 0 to 399, so smoothing converges on the fed
        // value.
        for (int i = 0; i < 400; i++) {
            // Each event gets its own copy of the values.
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values.clone())
                    .setTimestamp(i).build(), sensor);
        }
    }

    private static void awaitAlignment(float[] expected) throws InterruptedException {
        // Polls every 2 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        float[] last = null;
        while (System.currentTimeMillis() < deadline) {
            last = ShadowEngineSensors.alignment;
            if (last != null && close(expected, last)) {
                return;
            }
            Thread.sleep(2);
        }
        // On timeout this reports the last value seen; a null value means no alignment ever
        // arrived.
        assertArrayEquals(expected, last, 1e-3f);
    }

    /**
     * Only the first expected.length entries are compared.
     */
    private static boolean close(float[] expected, float[] actual) {
        for (int i = 0; i < expected.length; i++) {
            if (Math.abs(expected[i] - actual[i]) > 1e-3f) {
                return false;
            }
        }
        return true;
    }

    private static List<Thread> processingThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (THREAD_NAME.equals(thread.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void sensorEventsBecomeTheEnginesDeviceAlignment() throws InterruptedException {
        Sensor[] sensors = new Sensor[2];
        ShadowSensorManager sensorManager = phoneSensors(sensors);
        ShadowPhoneCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EvvivoSDK sdk = new EvvivoSDK(new InternalRendering() {
            @Override
            public RenderExtension provideRenderExtension() {
                return null;
            }
        });
        sdk.onCreate(activity.getApplicationContext(), activity, new EvvivoSDKStartupConfiguration(0));
        // onCreate alone registers both sensors.
        assertEquals(2, sensorManager.getListeners().size());

        // Lying flat, top edge to the north: gravity along z, the field north and downwards.
        feed(sensorManager, sensors[0], 0, 0, 9.81f);
        feed(sensorManager, sensors[1], 0, 20, -40);
        // 16 values forming a 4x4 matrix whose last entry is 1, each matched within 1e-3.
        awaitAlignment(new float[]{0, -1, 0, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1});

        // Held upright, camera to the north: gravity along y, the field behind the screen and down.
        feed(sensorManager, sensors[0], 0, 9.81f, 0);
        feed(sensorManager, sensors[1], 0, -20, -40);
        awaitAlignment(new float[]{0, -1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 1});

        // Collected before onDestroy, because finished threads drop out of getAllStackTraces.
        List<Thread> threads = processingThreads();
        assertFalse(threads.isEmpty());
        sdk.onDestroy();
        assertEquals(0, sensorManager.getListeners().size());
        for (Thread thread : threads) {
            // Each processing thread has to end within 10 seconds of onDestroy.
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void stopAndStartRegisterTheSensorsAgain() {
        ShadowSensorManager sensorManager = phoneSensors(new Sensor[2]);
        Context context = RuntimeEnvironment.getApplication();

        // Without init there is no manager: start succeeds but nothing runs or registers.
        SensorService uninitialised = new SensorService(context, 1);
        // start reports success even without init.
        assertTrue(uninitialised.start());
        assertFalse(uninitialised.isRunning());
        assertEquals(0, sensorManager.getListeners().size());

        SensorService service = new SensorService(context, 1);
        // init accepts a null payload.
        assertTrue(service.init(null));
        assertTrue(service.start());
        assertTrue(service.isRunning());
        assertEquals(2, sensorManager.getListeners().size());
        service.stop();
        assertFalse(service.isRunning());
        assertEquals(0, sensorManager.getListeners().size());
        // A stopped service can be started again and registers the sensors anew.
        assertTrue(service.start());
        assertTrue(service.isRunning());
        assertEquals(2, sensorManager.getListeners().size());
        service.onDestroy();
        assertEquals(0, sensorManager.getListeners().size());
    }
}
