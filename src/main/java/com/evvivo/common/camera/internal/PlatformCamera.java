/*
 * Java handle to a native camera object: the constructor creates it and ties it to a native SDK
 * pointer, the setters push preview size, field of view and orientation, Update passes each
 * frame's bytes, and release destroys it.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

public class PlatformCamera extends NativeBinding {
    public PlatformCamera(long nativeSdkPtr) {
        // createNative runs first so that the SDK pointer is attached to the newly created native
        // object.
        createNative();
        setNativeSDK(nativeSdkPtr);
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    public void release() {
        destroyNative();
    }

    public native void Update(byte[] value, int length);

    public native void UpdatePreviewSize(int width, int height);

    public native void UpdateHorizontalFieldOfView(float hfov);

    public native void SetCoreRendering(boolean coreRenderingEnabled);

    public native void SetCameraLandscape(boolean landscape);

    public native void SetCameraMirrored(boolean mirrored);

    public native void setSensorPositioning(boolean backCamera, boolean frontCamera);

    public native void updateMatrixValues(int index, float value);

    private native void setNativeSDK(long nativeSdk);
}
