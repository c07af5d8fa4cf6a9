/*
 * Turns rotation-vector sensor events into two 4x4 matrices for registered listeners. The Android
 * callback hands each event's values to EventProcessor, which passes a copy to a RotationThread.
 * That thread loops, turning the latest vector into an orientation matrix and a rotation matrix
 * and passing each to every listener under the dispatcher's lock. Accuracy changes go straight to
 * listeners when they differ from the last one seen. The sensor is registered only while the
 * dispatcher is running with at least one listener, and stop needs an earlier start because it
 * interrupts the thread that start created.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.evvivo.common.camera.internal.CameraOrientationHelper;
import com.evvivo.common.rendering.internal.GlobalTicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link SensorEventSource} implementation for the sensor.
 */
class SensorEventDispatcher implements SensorEventSource
{

	private final          int              sensorDelay;
	private final          EventProcessor   processor;
	private final          SensorEventListener sensorListener;
	private final          List<SensorDataListener> listeners;
	private final          Context          context;
	private                boolean          running;


	SensorEventDispatcher(final Context context, final int delay) {
		this.context = context;
		this.listeners = new ArrayList<SensorDataListener>();

		// Only the four SensorManager delay constants are accepted, and any other value, such as a
		// raw microsecond period, throws.
		switch (delay) {
		case SensorManager.SENSOR_DELAY_FASTEST:
		case SensorManager.SENSOR_DELAY_GAME:
		case SensorManager.SENSOR_DELAY_UI:
		case SensorManager.SENSOR_DELAY_NORMAL:
			this.sensorDelay = delay;
			break;
		default:
			throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
		}

		this.processor = new EventProcessor();
		this.sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(final SensorEvent event) {
				// This runs on the sensor callback thread and only stores the values, because the
				// matrix work happens on RotationThread.
				processor.updateValues(event.values);
			}


			@Override
			public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
				processor.updateAccuracy(accuracy);
			}
		};
		
		// Starts out stopped; start() registers the sensor for listeners added before it.
		running = false;
	}


	@Override
	public void pause() {
	}


	@Override
	public void resume() {
	}


	@Override
	public void start() {
		running = true;
		// Registration here covers listeners added before start; otherwise the first addListener
		// made while running does it.
		if (!listeners.isEmpty()) {
			registerSensor();
		}
		processor.start();
	}


	@Override
	public void stop() {
		running = false;
		final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(sensorListener);
		// processor.stop interrupts the thread that start created, so start must have run first.
		processor.stop();
	}


	@Override
	public void reset() {
	}


	@Override
	public synchronized void destroy() {
		// Clearing first means any dispatch still under way after this finds no listeners.
		listeners.clear();
		if (running) {
			running = false;
			final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(sensorListener);
			processor.stop();
		}
	}


	synchronized void addListener(final SensorDataListener l) {
		if (running) {
			// The empty check comes before the add, so it detects the first listener and registers
			// the sensor once.
			if (listeners.isEmpty()) {
				registerSensor();
			}
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}


	synchronized void removeListener(final SensorDataListener l) {
		// The sensor is unregistered only when removing a present listener leaves the list empty
		// while running.
		if (listeners.remove(l)) {
			if (running) {
				if (listeners.isEmpty()) {
					final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
					sm.unregisterListener(sensorListener);
				}
			}
		}
	}


	private synchronized void registerSensor() {
		final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), sensorDelay);
	}


	/**
	 * Being synchronized, each dispatch waits for add and remove calls; listeners are called on
	 * RotationThread.
	 */
	private synchronized void dispatchOrientation(final float[] matrix) {
		for (final SensorDataListener l : listeners) {
			l.onDeviceOrientationChanged(matrix);
		}
	}


	private synchronized void dispatchAccuracy(final int accuracy) {
		for (final SensorDataListener l : listeners) {
			l.onAccuracyChanged(accuracy);
		}
	}


	private synchronized void dispatchRotation(final float[] matrix) {
		for (final SensorDataListener l : listeners) {
			l.onDeviceRotationChanged(matrix);
		}
	}

	class EventProcessor
	{
		private int             lastAccuracy;
		private RotationThread  thread;


		private EventProcessor() {
			// -1 lies outside the 0 to 3 accuracy levels, so the first report at one of those
			// levels is forwarded.
			this.lastAccuracy = -1;
		}


		private void start() {
			this.thread = new RotationThread(
                                    "Sensor events processor",
                                    SensorEventDispatcher.this,
                                    SensorEventDispatcher.this.context);
			this.thread.start();
		}


		private void stop() {
			this.thread.interrupt();
			this.thread = null;
		}


		void updateAccuracy(final int accuracy) {
			// thread is non-null only between start and stop; a repeated value such as 3 then 3 is
			// sent once.
			if (this.thread != null && accuracy != lastAccuracy) {
				lastAccuracy = accuracy;
				SensorEventDispatcher.this.dispatchAccuracy(accuracy);
			}
		}


		void updateValues(final float[] values) {
			if (this.thread != null) {
				this.thread.setVector(values);
			}
		}
	}

	static class RotationThread extends Thread
	{
		private final SensorEventDispatcher  dispatcher;
		private final Context                context;

		/**
		 * Scratch matrices are reused on every iteration, so listeners receive an array that the
		 * next pass overwrites.
		 */
		private float[] tempMatrix     = new float[16];
		private float[] rotationMatrix = new float[16];
		private float[] vectorMatrix   = new float[16];
		private float[] resultMatrix   = new float[16];

		/**
		 * volatile lets the loop see each new array that the sensor thread stores.
		 */
		private volatile float[] vector;
		private volatile boolean stopRequested = false;


		RotationThread(final String name, final SensorEventDispatcher dispatcher, Context context) {
			super(name);
			this.dispatcher = dispatcher;
			this.context = context;
		}


		@Override
		public void interrupt() {
			super.interrupt();
			// Setting this flag ends the loop in run().
			this.stopRequested = true;
		}


		@Override
		public void run() {
			 // Every pass reprocesses the latest vector, so the same matrices are sent again until
			 // a new event arrives.
			 while (!this.stopRequested) {
				// Until the first vector arrives the loop keeps spinning without waiting.
				if (vector == null) {
					continue;
				}
				SensorManager.getRotationMatrixFromVector(this.vectorMatrix, this.vector);
				// The orientation matrix is vectorMatrix times a 90 degree rotation about X.
				Matrix.setRotateM(tempMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMM(rotationMatrix, 0, this.vectorMatrix, 0, tempMatrix, 0);
				dispatcher.dispatchOrientation(rotationMatrix);

				// For the rotation matrix the 180 degree X rotation is the left factor, so it is
				// applied after vectorMatrix.
				Matrix.setRotateM(tempMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMM(rotationMatrix, 0, tempMatrix, 0, this.vectorMatrix, 0);

				if (!CameraOrientationHelper.isDefaultOrientationLandscape(this.context)) {
					Matrix.setRotateM(this.tempMatrix, 0, -90.0f, 0.0f, 0.0f, 1.0f);
					// multiplyMM's result must not overlap its inputs, so the product goes into
					// resultMatrix and is then copied back.
					Matrix.multiplyMM(resultMatrix, 0, tempMatrix, 0, rotationMatrix, 0);
					System.arraycopy(resultMatrix, 0, rotationMatrix, 0, 16);
				}
				dispatcher.dispatchRotation(rotationMatrix);
				// Once the global ticker stops, the loop ends after this dispatch and the thread
				// exits until the next start.
				if (!GlobalTicker.INSTANCE.isRunning()) {
					 break;
				 }
			}
		}


		void setVector(final float[] values) {
			// Copies the event array, since the sensor framework reuses it for later events.
			this.vector = values.clone();
		}
	}
}
