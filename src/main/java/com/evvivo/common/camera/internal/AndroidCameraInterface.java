/*
 * Java side of a native camera binding. Construction creates the native object and then links it
 * to the given camera service pointer. After that, callers push frame data, preview size, field of
 * view and display flags to native code through the native methods.
 */
package com.evvivo.common.camera.internal;

import com.evvivo.common.jni.internal.NativeBinding;

import java.nio.ByteBuffer;

class AndroidCameraInterface extends NativeBinding {
    /**
     * Returned by getNativePtr; no Java statement in this class assigns it.
     */
    private long nativePtr;

    AndroidCameraInterface(long cameraServicePointer) {
        // createNative runs first so the native object exists before setCameraServicePointer is
        // called on it.
        createNative();
        setCameraServicePointer(cameraServicePointer);
    }

    @Override
    public native void createNative();

    @Override
    public native void destroyNative();

    @Override
    public long getNativePtr() {
        return nativePtr;
    }

    private native void setCameraServicePointer(long cameraServicePointer);

    public native void update(byte[] data, int format);

    public native void updateYUV(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                 int yRowStride, int uvRowStride, int uvPixelStride);

    public native void updatePreviewSize(int width, int height);

    public native void updateCameraFieldOfView(float fov);

    public native void setCoreRendering(boolean enabled);

    public native void setCameraLandscape(boolean landscape);

    public native void setCameraMirrored(boolean mirrored);

    public native void setSensorPositioning(boolean enabled, boolean useRotation);

    public native void stopCamera();

    public native void setTargetTextureId(int targetExtTextureId);

    public native void setCameraPosition(boolean useInternalPreviewTexture);
}
