package com.evvivo.common.rendering.internal;

/**
 * Open while an SDK lives; work that runs on its own threads ends once it is closed.
 */
public enum RenderingGate {
    INSTANCE;

    /**
     * Starts closed. Volatile, so polling threads see close() without locking.
     */
    private volatile boolean open = false;

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }
}
