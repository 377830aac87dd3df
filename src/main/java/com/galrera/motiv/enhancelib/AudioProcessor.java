/*
 * Sets sample rate and channel count, resets state, and processes sample buffers.
 */
package com.galrera.motiv.enhancelib;

public interface AudioProcessor {
    
    public void sampleRate(int sampleRate);
    public void numChannels(int numChannels);
    public void reset();
    public int processAudio(float[] data, int size);
}
