package com.evvivo.tools.listener;

/**
 * Receives the device's orientation from the one that it is registered at.
 */
public interface OrientationListener {

	/**
	 * RotationLayout leaves this callback, the absolute orientation one and the accuracy one
	 * empty.
	 */
	void onDeviceAlignmentChanged(float[] rotationMatrix, float[] orientation, float intervalPitch);

	/**
	 * The rotation 0 to 3 of the device relative to the screen.
	 */
	void onRelativeDeviceOrientationChanged(int relativeRotation);

	void onAbsoluteDeviceOrientationChanged(int newAbsoluteOrientation);

	void onCompassAccuracyChanged(int accuracy);
}
