package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * Describes the settings, the native camera service can be started with.
 */
@PublicApi
public class CameraSettings {
    /**
     * hidden constructor
     */
    private CameraSettings() {
        //NoOp
    }

    /** Defines the camera position
     */
    @PublicApi
    public enum CameraPosition {
        /**
         * Default camera position.
         */
        @PublicApi
        DEFAULT,

        /**
         * Front camera position.
         */
        @PublicApi
        FRONT,

        /**
         * Back camera position.
         */
        @PublicApi
        BACK
    }

    /** Defines the camera resolution
     */
    @PublicApi
    public enum CameraResolution {
        /**
         * 640x480 resolution
         */
        @PublicApi
        SD_640x480,

        /**
         * 1280x720 resolution
         */
        @PublicApi
        HD_1280x720,

        /**
         * 1920x1080 resolution
         */
        @PublicApi
        FULL_HD_1920x1080,

        /**
         * Sets the camera resolution to auto.
         */
        @PublicApi
        AUTO
    }

    /** Defines the camera focus mode for the camera
     */
    @PublicApi
    public enum CameraFocusMode {
        /**
         * Sets the camera focus mode to once. The camera will try to focus once.
         */
        @PublicApi
        ONCE,

        /**
         * Sets the camera focus mode to continuous. The camera will try to focus continuously.
         */
        @PublicApi
        CONTINUOUS,

        /**
         * Sets the camera focus mode to off. The camera will not try to focus.
         */
        @PublicApi
        OFF
    }
}
