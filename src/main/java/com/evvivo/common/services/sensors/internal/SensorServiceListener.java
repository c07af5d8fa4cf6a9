/*
 * Callbacks that SensorService makes at the end of each start and stop.
 */
package com.evvivo.common.services.sensors.internal;

public interface SensorServiceListener
{
	void onSensorServiceStarted();


	void onSensorServiceStopped();
}
