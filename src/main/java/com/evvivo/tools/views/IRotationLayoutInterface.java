package com.evvivo.tools.views;

/**
 * A layout that lays out its children in one of the rotations 0 to 3.
 */
public interface IRotationLayoutInterface {

	/**
	 * In RotationLayout, rotations 1 and 3 swap width and height.
	 */
	int getLayoutRotation();
}
