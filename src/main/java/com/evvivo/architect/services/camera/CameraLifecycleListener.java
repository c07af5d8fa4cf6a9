package com.evvivo.architect.services.camera;

import com.evvivo.common.annotations.internal.PublicApi;

/**
 * Allows to be informed about camera lifecycle changes.
 */
@PublicApi
public interface CameraLifecycleListener {

    /**
     * Called when a camera successfully opened.
     */
    @PublicApi
    void onCameraOpen();

    /**
     * Called when a camera is released.
     */
    @PublicApi
    void onCameraReleased();

    /**
     * Called when opening a camera aborted before it could start.
     */
    @PublicApi
    void onCameraOpenAbort();
}
