/*
 * Connects a sensor event dispatcher to the PlatformService lifecycle. createNative builds the
 * dispatcher at game-rate delay and a device-motion listener, puts that listener in the listener
 * set, and returns its native pointer. start and stop forward to the dispatcher, attach or detach
 * every listener in the set, update the state flag, and then notify the optional service listener.
 * createNative must run before addListener or removeListener, because both use the dispatcher and
 * the set directly.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.PlatformService;

import java.util.HashSet;

public class SensorService implements PlatformService
{
	public static final String DEVICE_MOTION = "device_motion";
	private final Context                    context;
	private final SensorServiceListener      listener;
	/**
	 * Only start and stop change this, and only once createNative has built the dispatcher.
	 */
	private       State                      state           = State.STOPPED;
	private       SensorEventDispatcher      eventDispatcher;
	private       AndroidDeviceMotionInterface deviceMotion;
	private HashSet<SensorDataListener> listeners;


	public SensorService (Context context, SensorServiceListener listener) {
		this.listener = listener;
		this.context = context;
	}


	@Override
	public long createNative(final long handle) {
		this.eventDispatcher = new SensorEventDispatcher(context, SensorManager.SENSOR_DELAY_GAME);
		this.deviceMotion = new AndroidDeviceMotionInterface();
		listeners = new HashSet<>();
		listeners.add(deviceMotion);
		return deviceMotion.getNativePtr();
	}


	@Override
	public boolean start() {
		// Before createNative the dispatcher is null, so start only notifies the service listener
		// and still returns true.
		if (this.eventDispatcher != null) {
			this.state = State.STARTED;
			// The dispatcher is started before listeners are attached, so the first addListener
			// registers the sensor while the dispatcher is running.
			this.eventDispatcher.start();
			for (SensorDataListener listener : listeners) {
				this.eventDispatcher.addListener(listener);
			}
		}
		if (this.listener != null) {
			this.listener.onSensorServiceStarted();
		}
		return true;
	}


	@Override
	public void stop() {
		if (this.eventDispatcher != null) {
			this.state = State.STOPPED;
			// Listeners are detached after the dispatcher stops, so the set is re-attached on the
			// next start.
			this.eventDispatcher.stop();
			for(SensorDataListener listener: listeners) {
				this.eventDispatcher.removeListener(listener);
			}
		}
		if (this.listener != null) {
			this.listener.onSensorServiceStopped();
		}
	}


	@Override
	public void destroy() {
		if (this.eventDispatcher != null) {
			this.eventDispatcher.destroy();
			// The native side is released only when createNative has run, which the dispatcher
			// check stands in for.
			this.deviceMotion.destroyNative();
		}
	}


	@Override
	public boolean isRunning() {
		return state.equals(State.STARTED);
	}


	public void addListener(SensorDataListener listener) {
		listeners.add(listener);
		// The listener is also kept in the set so that a later start attaches it again; the
		// dispatcher ignores duplicates.
		this.eventDispatcher.addListener(listener);
	}


	/**
	 * Also removes the listener from the dispatcher, so it receives no further events.
	 */
	public void removeListener(SensorDataListener listener) {
		listeners.remove(listener);
		this.eventDispatcher.removeListener(listener);
	}
}
