/*
 * Declares the enhancer plugin contract: parameter name constants, the enhance modes, and the init
 * and process calls.
 */
package com.galrera.motiv.usbaudiolib.plugins.interfaces;

public interface AudioEnhancerPlugin extends AudioPlugin
{
    /**
     * These strings match the parameter names that AudioEnhancer creates.
     */
    String AE_PARAM_MAX_AMPLITUDE = "Max Amplitude";
    String AE_PARAM_ENHANCE_MODE  = "Enhance Mode";

    /**
     * Constants follow the same order as AudioEnhancer.ENHANCE_MODE_VALUES.
     */
    enum AudioEnhancerMode
    {
        OFF,
        LIGHT,
        MEDIUM,
        HEAVY

    }

    void init(int sampleRate, int bufferFrames);
    void process(float[] buffer, int frames);
}
