/*
 * Holds a camera size as a width and height pair that cannot change after construction, with no
 * check on zero or negative values.
 */
package com.evvivo.common.camera;

import com.evvivo.common.annotations.internal.PublicApi;

@PublicApi
public final class CameraSize {
    private int width;
    private int height;

    @PublicApi
    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @PublicApi
    public int getWidth() {
        return width;
    }

    @PublicApi
    public int getHeight() {
        return height;
    }
}
