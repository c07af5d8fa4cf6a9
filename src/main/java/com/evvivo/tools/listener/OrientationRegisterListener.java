package com.evvivo.tools.listener;

/**
 * Something that OrientationListeners can register at to receive orientation changes.
 */
public interface OrientationRegisterListener {

	/**
	 * RotationLayout registers itself here while its auto rotate is on.
	 */
	void registerListener(OrientationListener listener);

	void unregisterListener(OrientationListener listener);
}
