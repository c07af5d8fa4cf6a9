/*
 * Wraps an OrientationManager running at game sensor delay and forwards its orientation updates to
 * the listener given by the caller. start and stop record a STARTED or STOPPED state and then call
 * onResume or onPause. Those either resume the manager and register the listener, or pause it and
 * unregister the listener. destroy hands teardown to the manager.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

/**
 *
 * sensor service for orienatiton registration
 *
 */
class SensorService implements PlatformService {

	private final OrientationManager orientationManager;
	private final Activity activity;
	private final OrientationListener orientationListener;

	private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

	/**
	 * Begins as STARTED, so isStarted is true even before start is first called.
	 */
	private PlatformService.State state = PlatformService.State.STARTED;

	public SensorService(Activity activity, OrientationListener orientationListener) {
		super();

		this.activity = activity;
		this.orientationManager = new OrientationManager(activity, SENSOR_DELAY);
		// The manager is initialised once here; onResume and onPause only resume and pause it.
		this.orientationManager.initialize(activity);

		this.orientationListener = orientationListener;

	}


	public native void setLocationAltitudeUnknown(final double latitude, final double longitude, final String provider, final float accuracy, final long time);
	public native void setLocation(final double latitude, final double longitude, final double altitude, final String provider, final float accuracy, final long time);

	@Override
	public boolean start() {

		this.state = State.STARTED;

		onResume();

		return true;
	}

	@Override
	public void stop() {

		this.state = State.STOPPED;

		onPause();
	}

	@Override
	public void onResume() {
		orientationManager.resume(activity);
		orientationManager.registerListener(this.orientationListener);
	}

	@Override
	public void onPause() {

		orientationManager.pause(activity);
		orientationManager.unregisterListener(this.orientationListener);
	}

	@Override
	public void destroy() {

		orientationManager.destroy(activity);
	}

	@Override
	public boolean isStarted() {
		// Changes only through start and stop; calling onResume or onPause directly leaves this
		// state as it is.
		return this.state.equals(State.STARTED);
	}

	@Override
	public String getName() {
		return "sensors";
	}
}
