package com.evvivo.common.services.sensors.internal;

/**
 * Low-pass filter for sensor values. The filter's state is the output array that the caller
 * passes in, so one smoother can serve several sensors.
 */
public class SensorSmoother {
    private final int samples;

    /**
     * @param samples each new value moves the output 1/samples of the way towards it.
     */
    public SensorSmoother(int samples) {
        this.samples = samples;
    }

    public void smooth(float[] input, float[] output) {
        for (int i = 0; i < output.length && i < input.length; i++) {
            // Float division, so with samples = 4, output 0 and input 8 the output goes to 2, then
            // 3.5. samples = 1 copies the input. Only the shorter array's length is processed.
            output[i] += (input[i] - output[i]) / samples;
        }
    }
}
