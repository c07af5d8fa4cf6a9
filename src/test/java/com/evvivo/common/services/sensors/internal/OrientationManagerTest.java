package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.evvivo.common.rendering.internal.RenderingGate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OrientationManager manager;

    /**
     * Records the rotations and status reports it is given.
     */
    private static class Recorder implements OrientationListener {
        /**
         * Rotations are reported from the processing thread, so the test waits on a blocking
         * queue.
         */
        final BlockingQueue<Integer> rotations = new LinkedBlockingQueue<>();
        /**
         * Only read after dispatchStatus, which the test calls itself.
         */
        int statusCalls;

        public void onDeviceAlignmentChanged(float[] alignment, float calibrationAccuracy) { }
        public void onRotationChanged(int rotation) { rotations.add(rotation); }
        public void onAccuracyChanged(int accuracy) { }
        public void onStatusChanged(int status) { statusCalls++; }
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        // The gate is a shared singleton; closing it stops an opened gate from leaking into the
        // next test.
        RenderingGate.INSTANCE.close();
    }

    private static int awaitRotation(Recorder recorder) throws InterruptedException {
        // The timeout turns a rotation that never comes into a failure instead of a hang.
        Integer rotation = recorder.rotations.poll(10, TimeUnit.SECONDS);
        assertNotNull("no rotation reported", rotation);
        return rotation;
    }

    private static void awaitRotation(Recorder recorder, int expected) throws InterruptedException {
        // Values smoothed on their way may report a rotation first; the settled one must follow.
        while (awaitRotation(recorder) != expected) {
        }
    }

    @Test
    public void gravityAndDisplayRotationGiveTheScreenRotation() throws InterruptedException {
        Sensor[] sensors = new Sensor[2];
        ShadowSensorManager sensorManager = SensorServiceTest.phoneSensors(sensors);
        // Only the tests that wait for dispatched values open the gate, and they open it before
        // building the manager.
        RenderingGate.INSTANCE.open();
        manager = new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);
        Recorder recorder = new Recorder();
        manager.addListener(recorder);

        // Gravity +x, +y, -x, -y: rows are display rotations 0..3.
        float[][] gravity = {{9.81f, 0, 0}, {0, 9.81f, 0}, {-9.81f, 0, 0}, {0, -9.81f, 0}};
        // Each row is row 0 shifted by the display rotation, mod 4. For example, display 1 with
        // gravity -x gives (3 - 1) = 2.
        int[][] expected = {{1, 0, 3, 2}, {0, 3, 2, 1}, {3, 2, 1, 0}, {2, 1, 0, 3}};
        for (int displayRotation = 0; displayRotation < 4; displayRotation++) {
            shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()).setRotation(displayRotation);
            for (int axis = 0; axis < 4; axis++) {
                SensorServiceTest.feed(sensorManager, sensors[0], gravity[axis]);
                awaitRotation(recorder, expected[displayRotation][axis]);
            }
        }

        // Below the threshold on both axes the last rotation stays; a listener added again is
        // sent it once more.
        SensorServiceTest.feed(sensorManager, sensors[0], 5.5f, -5.5f, 5.5f);
        // Adding a listener that is already present sends it the last rotation again. That is 3,
        // from display 3 with gravity -y.
        manager.addListener(recorder);
        assertEquals(3, awaitRotation(recorder));
    }

    @Test
    public void sensorsFollowTheFirstAndLastListener() {
        ShadowSensorManager sensorManager = SensorServiceTest.phoneSensors(new Sensor[2]);
        manager = new OrientationManager(context, SensorManager.SENSOR_DELAY_UI);
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        manager.addListener(first);
        // The first listener registers both sensors: the accelerometer and the magnetic field.
        assertEquals(2, sensorManager.getListeners().size());
        manager.addListener(second);
        // A listener added twice is kept once, so it gets a single status call.
        manager.addListener(first);
        manager.dispatchStatus(1);
        assertEquals(1, first.statusCalls);
        assertEquals(2, sensorManager.getListeners().size());

        manager.removeListener(first);
        // The sensors stay registered while any listener remains.
        assertEquals(2, sensorManager.getListeners().size());
        manager.removeListener(second);
        assertEquals(0, sensorManager.getListeners().size());

        // Stopped, a first listener registers nothing until start.
        manager.stop();
        // While stopped, the first listener registers nothing; start registers the sensors for it.
        manager.addListener(first);
        assertEquals(0, sensorManager.getListeners().size());
        manager.start();
        assertEquals(2, sensorManager.getListeners().size());
    }

    @Test
    public void destroyWaitsForTheDispatchInProgress() throws InterruptedException {
        RenderingGate.INSTANCE.open();
        final OrientationManager orientationManager = new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);
        final CountDownLatch inside = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicReference<Thread> processor = new AtomicReference<>();
        orientationManager.addListener(new Recorder() {
            @Override
            public void onDeviceAlignmentChanged(float[] alignment, float calibrationAccuracy) {
                // Only the first callback blocks; later callbacks on the same thread pass straight
                // through.
                if (processor.compareAndSet(null, Thread.currentThread())) {
                    inside.countDown();
                    try {
                        // Bounded, so the processing thread ends even if release is never counted
                        // down.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        // Ensures the processing thread is inside a dispatch before destroy is called.
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        final AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // Catches anything thrown on the processing thread once the dispatch resumes after
        // destroy.
        processor.get().setUncaughtExceptionHandler((thread, e) -> uncaught.set(e));

        Thread destroyer = new Thread(orientationManager::destroy);
        destroyer.start();
        // BLOCKED means destroy is waiting for a monitor held during the dispatch. TERMINATED
        // means it did not wait.
        while (destroyer.getState() != Thread.State.BLOCKED && destroyer.getState() != Thread.State.TERMINATED) {
            Thread.yield();
        }
        release.countDown();
        destroyer.join(10000);
        processor.get().join(10000);
        assertNull(uncaught.get());
    }

    @Test
    public void onlyTheSensorDelayConstantsAreAccepted() {
        int[] delays = {SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_GAME,
                SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_NORMAL};
        for (int delay : delays) {
            new OrientationManager(context, delay).destroy();
        }
        try {
            // Only the four SensorManager constants are accepted; a period in microseconds throws.
            new OrientationManager(context, 20000);
            fail("a delay in microseconds was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
