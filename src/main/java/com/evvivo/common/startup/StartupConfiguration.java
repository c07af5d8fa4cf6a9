/*
 * Holds the license key and camera settings with their defaults, each read and written through
 * public getters and setters. Setters store values as given, including null. Subclasses supply the
 * origin rules through two abstract methods. getOrigin returns the stored origin when
 * isValidOrigin accepts it, and otherwise returns getDefaultOrigin.
 */
package com.evvivo.common.startup;

import com.evvivo.common.annotations.internal.PublicApi;
import com.evvivo.common.camera.CameraSettings.CameraFocusMode;
import com.evvivo.common.camera.CameraSettings.CameraPosition;
import com.evvivo.common.camera.CameraSettings.CameraResolution;

@PublicApi
public abstract class StartupConfiguration
{
	/**
	 * Starts empty until setLicenseKey is called; getKey returns the same value.
	 */
	private String                    licenseKey            = "";
	private CameraPosition            cameraPosition        = CameraPosition.DEFAULT;
	private CameraFocusMode           cameraFocusMode       = CameraFocusMode.CONTINUOUS;
	private CameraResolution          cameraResolution      = CameraResolution.SD_640x480;
	/**
	 * Used with manual focus; zero is the default until a distance is set.
	 */
	private float                     cameraManualFocusDistance = 0;
	private boolean                   camera2Enabled        = false;
	/**
	 * Being public, this field can be set without setOrigin; getOrigin still checks it through
	 * isValidOrigin.
	 */
	public String        mOrigin                              = null;

	@PublicApi
	public String getLicenseKey() {
		return licenseKey;
	}


	@PublicApi
	public void setLicenseKey(final String authorizationKey) {
		this.licenseKey = authorizationKey;
	}


	@PublicApi
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}


	/**
	 * Sets the {@link CameraPosition}.
	 * The default value is {@link CameraPosition#DEFAULT}
	 */
	@PublicApi
	public void setCameraPosition(final CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}


	@PublicApi
	public CameraFocusMode getCameraFocusMode() {
		return cameraFocusMode;
	}


	/**
	 * Controls the {@link CameraFocusMode}.
	 * The default value is {@link CameraFocusMode#CONTINUOUS}
	 */
	@PublicApi
	public void setCameraFocusMode(final CameraFocusMode cameraFocusMode) {
		this.cameraFocusMode = cameraFocusMode;
	}


	@PublicApi
	public float getCameraManualFocusDistance() {
		return cameraManualFocusDistance;
	}


	/**
	 * Controls the camera focus distance.
	 * The default value is 0.
	 */
	@PublicApi
	public void setCameraManualFocusDistance(final float cameraFocusDistance) {
		this.cameraManualFocusDistance = cameraFocusDistance;
	}


	@PublicApi
	public CameraResolution getCameraResolution() {
		return cameraResolution;
	}


	/**
	 * Controls the {@link CameraResolution}.
	 * The default value is {@link CameraResolution#SD_640x480}
	 */
	@PublicApi
	public void setCameraResolution(final CameraResolution cameraResolution) {
		this.cameraResolution = cameraResolution;
	}


	@PublicApi
	public boolean isCamera2Enabled() {
		return camera2Enabled;
	}


	/**
	 * Set if Camera2 API should be enabled. By default it is disabled.
	 */
	@PublicApi
	public void setCamera2Enabled(final boolean camera2Enabled) {
		this.camera2Enabled = camera2Enabled;
	}


	@PublicApi
	public String getOrigin() {
		// The stored origin is returned only if the subclass accepts it; for example, a null
		// mOrigin is returned only if isValidOrigin allows that.
		return isValidOrigin() ? mOrigin : getDefaultOrigin();
	}


	@PublicApi
	public void setOrigin(final String origin) {
		mOrigin = origin;
	}


	@Deprecated
	@PublicApi
	public String getKey() {
		// Returns the same field as getLicenseKey.
		return licenseKey;
	}

	/**
	 * getOrigin consults this to choose between mOrigin and getDefaultOrigin.
	 */
	@PublicApi
	public abstract boolean      isValidOrigin();

	/**
	 * The value getOrigin returns whenever isValidOrigin returns false.
	 */
	@PublicApi
	public abstract String       getDefaultOrigin();
}
