package com.evvivo.common.rendering.internal;

import com.evvivo.common.jni.internal.NativeBinding;

/**
 * Java handle for the native renderer; the native side is created in the constructor and freed
 * only by destroy.
 */
public class NativeRenderer extends NativeBinding {
    public NativeRenderer(long nativeSdkPtr) {
        createNative();
        setNativeSDK(nativeSdkPtr);
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    public void destroy() {
        // RenderExtensionHolder.destroy calls this on a separate thread and waits for it.
        destroyNative();
    }

    public native void onSurfaceCreated();

    public native void onSurfaceChanged(int width, int height);

    /**
     * rotation is a Surface.ROTATION_ constant from Display.getRotation; horizontalFov is in
     * degrees.
     */
    public native void onSurfaceChangedWithScreenOrientationUpdate(int width, int height, int rotation, float horizontalFov);

    public native void onDrawFrame();

    public native void onResume();

    public native void onPause();

    private native void setNativeSDK(long nativeSdk);
}
