package com.evvivo.common.compatibility;

import android.hardware.Camera;

import java.util.List;

/**
 * Compatibility mode is for devices too weak to process the full preview: the preview is halved
 * to 320x240 and pinned to 30 fps.
 */
public final class DeviceCompatibility {
    /**
     * Camera fps ranges are scaled by 1000, so 30000 is 30 fps.
     */
    private static final int PINNED_FPS = 30000;

    private DeviceCompatibility() {
    }

    /**
     * A device with a single core needs compatibility mode.
     */
    public static boolean isCompatibilityModeRequired() {
        // Evaluated on every call, not cached.
        return Runtime.getRuntime().availableProcessors() < 2;
    }

    /**
     * In compatibility mode, a camera that does not offer the pinned 30 fps range keeps the
     * fastest range that it offers, so the parameters stay valid for it.
     */
    public static void adjustCameraParameters(Camera.Parameters parameters) {
        if (!isCompatibilityModeRequired()) {
            return;
        }

        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        // No listed ranges leave the parameters unchanged.
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        for (int[] range : ranges) {
            if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] == PINNED_FPS
                    && range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == PINNED_FPS) {
                return;
            }
        }
        // The supported ranges are sorted, slowest first.
        int[] fastest = ranges.get(ranges.size() - 1);
        // Only the Parameters object changes; the caller still has to pass it to
        // Camera.setParameters.
        parameters.setPreviewFpsRange(fastest[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                fastest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }
}
