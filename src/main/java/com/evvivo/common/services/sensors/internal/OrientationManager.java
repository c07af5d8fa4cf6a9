/*
 * Sensor callbacks are handed, through SensorEventDispatcher, to a single SensorProcessingThread
 * that stores smoothed accelerometer and magnetometer readings and integrates gyroscope rates.
 * That thread loops continuously. On each pass it builds a rotation matrix from the stored
 * readings, remaps it and sends it to every listener, and it sends a screen rotation when that
 * changed or an update was requested. The listener list and all dispatches share the manager's
 * lock, while the sensor arrays are written by the callbacks and read by the processing thread.
 * The thread starts in the constructor and ends on destroy or once RenderingGate reports closed.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.rendering.internal.RenderingGate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the accelerometer and magnetometer, plus the gyroscope when useGyroscope is set. A
 * background thread turns the smoothed data into device alignment and screen rotation for
 * listeners. Sensors stay registered only while the manager is active and has at least one
 * listener.
 */
public class OrientationManager implements OrientationLifecycle {

    private static final String TAG = "OrientationManager";
    /**
     * Converts sensor timestamps from nanoseconds to seconds.
     */
    private static final float NS2S = 1e-9f;

    private final Context context;
    private final Display display;

    private final SensorEventListener nullListener;

    private final int sensorDelay;

    private final SensorEventDispatcher processor;

    private final SensorEventListener accelerometerListener;
    private final SensorEventListener magnetometerListener;
    private final SensorEventListener gyroscopeListener;


    /**
     * Static, so it is shared by every manager, and each constructor resets it to false; the
     * gyroscope is registered only while it is true.
     */
    private static boolean useGyroscope;

    private final List<OrientationListener> listeners;

    /**
     * Starts true, so the first addListener registers the sensors even without start(); stop and
     * destroy clear it.
     */
    private boolean active;

    public OrientationManager(Context context, int sensorDelay) {
        this.context = context;
        this.listeners = new ArrayList<OrientationListener>();

        // Only the four SensorManager delay constants are accepted; any other value throws before
        // the dispatcher or any listener is created.
        if (sensorDelay != SensorManager.SENSOR_DELAY_FASTEST
                && sensorDelay != SensorManager.SENSOR_DELAY_GAME
                && sensorDelay != SensorManager.SENSOR_DELAY_NORMAL
                && sensorDelay != SensorManager.SENSOR_DELAY_UI) {
            throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
        }
        this.sensorDelay = sensorDelay;

        display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        useGyroscope = false;
        // Creating the dispatcher starts the processing thread at once, before any sensor is
        // registered.
        processor = new SensorEventDispatcher();

        magnetometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                processor.onMagnetometer(event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // Only magnetometer accuracy is forwarded; accelerometer and gyroscope accuracy
                // changes are dropped.
                processor.onMagnetometerAccuracyChanged(accuracy);
            }
        };

        accelerometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                processor.onAccelerometer(event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        gyroscopeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                processor.onGyroscope(event.values, event.timestamp);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        nullListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        active = true;
    }

    @SuppressWarnings("deprecation")
    public int getDisplayRotation() {
        // Read by the processing thread on every pass of its loop.
        return display.getRotation();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Registers the sensor listeners if any listener was added.
     */
    @Override
    public void start() {
        // Sensors are registered here only if listeners already exist; otherwise the first
        // addListener registers them.
        active = true;
        if (!listeners.isEmpty()) {
            registerSensorListeners();
        }
    }

    /**
     * Unregisters the sensor listeners.
     */
    @Override
    public void stop() {
        active = false;
        // Unregisters all three even if none was registered; the listener list is kept, so a later
        // start registers the sensors again.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensorManager.unregisterListener(accelerometerListener);
        sensorManager.unregisterListener(magnetometerListener);
        sensorManager.unregisterListener(gyroscopeListener);
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public synchronized void destroy() {
        // Clearing first leaves later dispatches with no one to call; the last step stops the
        // processing thread, which this class never starts again.
        listeners.clear();

        if (active) {
            active = false;
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(accelerometerListener);
            sensorManager.unregisterListener(magnetometerListener);
            sensorManager.unregisterListener(gyroscopeListener);
        }

        processor.stopProcessing();
    }

    /**
     * Adds a listener to listen for device alignment changes.
     *
     * @param listener OrientationListener
     */
    public synchronized void addListener(OrientationListener listener) {
        // The check comes before the add, so registration happens once, when the first listener
        // arrives while the manager is active.
        if (active && listeners.isEmpty()) {
            registerSensorListeners();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Requested even for a listener already present, so the next loop pass resends the current
        // rotation and the next magnetometer accuracy callback is forwarded.
        processor.requestUpdate();
    }

    /**
     * Removes a device alignment listener.
     *
     * @param listener OrientationListener that was added before.
     */
    public synchronized void removeListener(OrientationListener listener) {
        // Unregisters only when this call removed the last listener and the manager is active;
        // removing an unknown listener changes nothing.
        if (listeners.remove(listener) && active && listeners.isEmpty()) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // whenever the last listener gets removed, unregister from the event system

            sensorManager.unregisterListener(accelerometerListener);
            sensorManager.unregisterListener(magnetometerListener);
            sensorManager.unregisterListener(gyroscopeListener);
        }
    }

    private synchronized void registerSensorListeners() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(accelerometerListener, sensor, sensorDelay);

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(magnetometerListener, sensor, sensorDelay);

        if (useGyroscope) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            // The gyroscope always uses the fastest rate, whatever sensorDelay was given.
            sensorManager.registerListener(gyroscopeListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

    }

    /**
     * The dispatch methods share the lock with addListener, removeListener and destroy, so those
     * cannot change the list during iteration.
     */
    public synchronized void dispatchDeviceAlignment(float[] alignment, float calibrationAccuracy) {
        // Called from the processing thread, so listener callbacks run there with the manager lock
        // held; the alignment array is that thread's own buffer.
        for (OrientationListener listener : listeners) {
            listener.onDeviceAlignmentChanged(alignment, calibrationAccuracy);
        }
    }

    public synchronized void dispatchRotation(int screenRotation) {
        for (OrientationListener listener : listeners) {
            listener.onRotationChanged(screenRotation);
        }
    }

    public synchronized void dispatchAccuracy(int sensorAccuracy) {
        // Unlike the other dispatches, this one is reached from the magnetometer accuracy
        // callback, not from the processing thread.
        for (OrientationListener listener : listeners) {
            listener.onAccuracyChanged(sensorAccuracy);
        }
    }

    public synchronized void dispatchStatus(int calibrationStatus) {
        for (OrientationListener listener : listeners) {
            listener.onStatusChanged(calibrationStatus);
        }
    }

    private class SensorEventDispatcher {

        private final SensorProcessingThread processingThread;
        private static final float GRAVITY_THRESHOLD = 5.8839903f;
        /**
         * -1 matches no accuracy value, so the first accuracy callback is always forwarded.
         */
        private int lastAccuracy = -1;

        public SensorEventDispatcher() {
            processingThread = new SensorProcessingThread("Sensor events processor", OrientationManager.this);
            processingThread.start();
        }

        private void stopProcessing() {
            processingThread.interrupt();
        }

        public void onMagnetometer(float[] values) {
            processingThread.onMagnetometer(values);
        }

        public void onMagnetometerAccuracyChanged(int accuracy) {
            // Reads updateRequested without clearing it; the processing thread clears it on its
            // next pass.
            if (accuracy != lastAccuracy || processingThread.updateRequested.get()) {
                lastAccuracy = accuracy;
                dispatchAccuracy(accuracy);
            }
        }

        public void onAccelerometer(float[] values) {
            processingThread.onAccelerometer(values);
        }

        public void onGyroscope(float[] values, long timestamp) {
            processingThread.onGyroscope(values, timestamp);
        }

        public void requestUpdate() {
            processingThread.requestUpdate();
        }
    }


    private static class SensorProcessingThread extends Thread {
        private volatile boolean stopRequested = false;

        /**
         * Starts true, so the first pass sends a rotation even when it equals the initial
         * lastRotation of ROTATION_0.
         */
        private final AtomicBoolean updateRequested = new AtomicBoolean(true);

        private final OrientationManager manager;

        public SensorProcessingThread(String threadName, OrientationManager manager) {
            super(threadName);
            this.manager = manager;
            Matrix.setIdentityM(fusedMatrix, 0);
        }

        /**
         * Also sets stopRequested, so the loop ends at its next check even though it never reads
         * the interrupt status.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            stopRequested = true;
        }

        private final float[] rotationMatrix = new float[16];
        /**
         * Accumulates gyroscope rotation between loop passes; it is the identity at start and
         * again after each use.
         */
        private final float[] fusedMatrix = new float[16];
        private float[] resultMatrix = new float[16];
        private final float[] rotatedMatrix = new float[16];

        private final float[] quaternion = new float[4];
        private final float[] rotationFromVector = new float[16];

        private float calibrationAccuracy;


        private int lastRotation = 0;
        private static final float GRAVITY_THRESHOLD = 5.8839903f;

        /**
         * Maps the axis that gravity dominates, taken relative to the display's own rotation, to a
         * screen rotation. The x axis is tested before y, and if neither exceeds the threshold in
         * magnitude the current rotation is kept. Example: x = 9.0 with the display at ROTATION_0
         * gives ROTATION_90, while a device lying flat with x = 0.3 and y = 0.5 keeps
         * currentRotation.
         */
        private int computeDisplayRotation(float[] gravity, int rotation, int currentRotation) {
            int calculatedRotation = currentRotation;

            if (gravity[0] > GRAVITY_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        calculatedRotation = Surface.ROTATION_0;
                        break;
                    case Surface.ROTATION_180:
                        calculatedRotation = Surface.ROTATION_270;
                        break;
                    case Surface.ROTATION_270:
                        calculatedRotation = Surface.ROTATION_180;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        calculatedRotation = Surface.ROTATION_90;
                        break;
                }
            }  else if (gravity[0] < -GRAVITY_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        calculatedRotation = Surface.ROTATION_180;
                        break;
                    case Surface.ROTATION_180:
                        calculatedRotation = Surface.ROTATION_90;
                        break;
                    case Surface.ROTATION_270:
                        calculatedRotation = Surface.ROTATION_0;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        calculatedRotation = Surface.ROTATION_270;
                        break;
                }
            } else if (gravity[1] > GRAVITY_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        calculatedRotation = Surface.ROTATION_270;
                        break;
                    case Surface.ROTATION_180:
                        calculatedRotation = Surface.ROTATION_180;
                        break;
                    case Surface.ROTATION_270:
                        calculatedRotation = Surface.ROTATION_90;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        calculatedRotation = Surface.ROTATION_0;
                        break;
                }
            } else if (gravity[1] < -GRAVITY_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90:
                        calculatedRotation = Surface.ROTATION_90;
                        break;
                    case Surface.ROTATION_180:
                        calculatedRotation = Surface.ROTATION_0;
                        break;
                    case Surface.ROTATION_270:
                        calculatedRotation = Surface.ROTATION_270;
                        break;
                    case Surface.ROTATION_0:
                    default:
                        calculatedRotation = Surface.ROTATION_180;
                        break;
                }
            }
            return calculatedRotation;
        }

        @Override
        public void run() {

            while (!stopRequested) {
                // Cleared atomically, so a request that arrives during this pass is seen on the
                // next one.
                boolean sendRotation = updateRequested.getAndSet(false);

                updateRotationMatrix();

                int displayRotation = manager.getDisplayRotation();

                // The smoothed accelerometer values serve as the gravity estimate.
                int computedRotation = computeDisplayRotation(this.accelerometerValues, displayRotation, lastRotation);
                if (computedRotation != lastRotation) {
                    sendRotation = true;
                }

                // rotate 180 degrees about x, then -90 degrees about z
                final float[] xRotation = new float[16];
                Matrix.setRotateM(xRotation, 0, 180f, 1f, 0, 0);
                final float[] zRotation = new float[16];
                Matrix.setRotateM(zRotation, 0, -90f, 0, 0, 1f);


                // Order matters: the result is zRotation * xRotation * rotationMatrix. Listeners
                // receive this same array, which is overwritten on every pass.
                Matrix.multiplyMM(rotatedMatrix, 0, xRotation, 0, rotationMatrix, 0);
                Matrix.multiplyMM(resultMatrix, 0, zRotation, 0, rotatedMatrix, 0);

                // notify listeners of the new device alignment
                manager.dispatchDeviceAlignment(resultMatrix, this.calibrationAccuracy);

                // Also true when nothing changed but an update was requested, which repeats the
                // last rotation for new listeners.
                if (sendRotation) {
                    lastRotation = computedRotation;
                    manager.dispatchRotation(lastRotation);
                }

                // Checked after each full pass; once the gate is closed the thread ends and no
                // further alignment or rotation is dispatched.
                if (!RenderingGate.INSTANCE.isOpen()) {
                    break;
                }
            }
        }

        private final float[] tmpRotation = new float[16];
        private final float[] tmpInclination = new float[16];

        /**
         * With the gyroscope, the accelerometer and magnetometer matrix is multiplied by the
         * rotation integrated since the last pass, and that accumulator is then reset to identity;
         * without it the matrix comes straight from the two smoothed readings.
         */
        private void updateRotationMatrix() {
            if (manager.useGyroscope) {
                SensorManager.getRotationMatrix(tmpRotation, tmpInclination, accelerometerValues, magnetometerValues);
                Matrix.multiplyMM(rotationMatrix, 0, tmpRotation, 0, fusedMatrix, 0);
                Matrix.setIdentityM(fusedMatrix, 0);
            } else {
                SensorManager.getRotationMatrix(rotationMatrix, tmpInclination, accelerometerValues, magnetometerValues);
            }
        }

        private final float[] accelerometerValues = new float[3];
        private final float[] magnetometerValues = new float[3];

        /**
         * Static, so one smoother serves both the accelerometer and the magnetometer on every
         * processing thread.
         */
        private static final SensorSmoother sensorSmoother = new SensorSmoother(25);

        public void onMagnetometer(float[] values) {
            sensorSmoother.smooth(values, this.magnetometerValues);
        }

        public void onAccelerometer(float[] values) {
            sensorSmoother.smooth(values, this.accelerometerValues);
        }

        private final float[] tmpMatrix = new float[16];

        private long lastTimestamp;
        private final float[] tmpQuaternion = new float[4];

        private final float[] referenceVector = new float[]{
                0, 0, -1.0f, 0
        };

        /**
         * Turns angular rate into a delta quaternion over the elapsed time. NS2S converts
         * nanoseconds to seconds: 20,000,000 ns gives dT = 0.02 s. A rate with squared magnitude
         * below 1e-15 keeps the previous quaternion.
         */
        public void onGyroscope(float[] values, long timestamp) {
            // The first event only records its timestamp, since there is no interval yet.
            if (lastTimestamp != 0) {
                final float dT = (timestamp - lastTimestamp) * NS2S;

                final float magnitudeSquared = values[0] * values[0] + values[1] * values[1] + values[2] * values[2];
                if (magnitudeSquared > 1e-15) {
                    final double magnitude = Math.sqrt(magnitudeSquared);
                    // Example: a rate magnitude of 1 rad/s over dT = 0.02 s gives a half angle of
                    // 0.01, so the vector part is scaled by sin(0.01) / 1, about 0.0099998, and
                    // the scalar is cos(0.01), about 0.99995.
                    final float sin = (float) (Math.sin((float) (magnitude * dT / 2.0)) / magnitude);
                    quaternion[0] = sin * values[0];
                    quaternion[1] = sin * values[1];
                    quaternion[2] = sin * values[2];
                    quaternion[3] = (float) Math.cos((float) (magnitude * dT / 2.0));
                }

                // Right-multiplies the accumulator, so successive deltas compose in arrival order
                // until updateRotationMatrix consumes and resets it.
                SensorManager.getRotationMatrixFromVector(rotationFromVector, quaternion);
                Matrix.multiplyMM(tmpMatrix, 0, fusedMatrix, 0, rotationFromVector, 0);
                System.arraycopy(tmpMatrix, 0, fusedMatrix, 0, 16);
            }
            lastTimestamp = timestamp;
        }

        public void requestUpdate() {
            updateRequested.set(true);
        }
    }

}
