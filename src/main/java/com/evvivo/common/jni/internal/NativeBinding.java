/*
 * Base for Java objects paired with a native object whose address subclasses keep in nativePtr.
 */
package com.evvivo.common.jni.internal;

public abstract class NativeBinding {
    protected long nativePtr;

    protected abstract void createNative();
    protected abstract void destroyNative();


    public long getNativePtr() {
        return nativePtr;
    }

}
