/*
 * Callback that is told the new compass accuracy whenever it changes.
 */
package com.evvivo.architect;

public interface SensorAccuracyChangeListener {

	void onCompassAccuracyChanged(int accuracy);

}
