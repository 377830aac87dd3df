/*
 * Extends the plugin contract with the enhancer's mode and DSP-ready states, its parameter names,
 * and the init and process calls.
 */
package com.galrera.motiv.enhancelib;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

public interface AudioEnhancerPlugin extends AudioPlugin {
    public enum AudioEnhancerMode {
        LIGHT,                  /*[0] */
        MEDIUM,                 /*[1]*/
        HEAVY,                  /*[2] */
        OFF                     /*[3]*/
    }
    
    public enum EnhanceDspReady {
        ENHANCE_DSP_READY_NO,   /*[0]*/
        ENHANCE_DSP_READY_YES   /*[1]*/
    }

    /**
     * These strings equal the names AudioEnhancer gives its parameters, so a caller can look a
     * parameter up by name.
     */
    public static final String AE_PARAM_ENHANCE_DSP_READY = "Enhance Dsp Ready";
    public static final String AE_PARAM_ENHANCE_MODE = "Enhance Mode";
    public static final String AE_PARAM_MAX_AMPLITUDE = "Max Amplitude";

    public void init(int nchannels, int sampleRate);
    public void process(float[] data, int size);
}
