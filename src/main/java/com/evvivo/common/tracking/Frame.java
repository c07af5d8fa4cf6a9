package com.evvivo.common.tracking;

import com.evvivo.common.camera.CameraSize;

/**
 * One camera preview frame: the preview buffer and the size of the preview.
 */
public class Frame {
    private final byte[] data;
    private final CameraSize size;

    /**
     * Only the reference is kept, so the frame shares the camera's buffer rather than a copy.
     */
    public Frame(byte[] data, CameraSize size) {
        this.data = data;
        this.size = size;
    }

    /**
     * The camera's own buffer, valid only during the callback that delivers the frame.
     */
    public byte[] getData() {
        return data;
    }

    public CameraSize getSize() {
        return size;
    }
}
