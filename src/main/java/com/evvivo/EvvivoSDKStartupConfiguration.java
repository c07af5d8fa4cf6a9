package com.evvivo;

import com.evvivo.common.startup.StartupConfiguration;

/**
 * The configuration EvvivoSDK.onCreate starts the SDK with.
 */
public class EvvivoSDKStartupConfiguration extends StartupConfiguration {
    /**
     * The texture id is fixed for the lifetime of the configuration.
     */
    private final int textureId;

    /**
     * @param textureId the id of the GL texture the core renders the camera into.
     */
    public EvvivoSDKStartupConfiguration(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Any origin that was set and is not empty is valid.
     */
    @Override
    public boolean isValidOrigin() {
        // Null and empty origins are rejected. An origin made only of whitespace still passes.
        return mOrigin != null && !mOrigin.isEmpty();
    }

    @Override
    public String getDefaultOrigin() {
        // Every instance returns the same fixed string.
        return "ORIGIN_DEFAULT";
    }
}
