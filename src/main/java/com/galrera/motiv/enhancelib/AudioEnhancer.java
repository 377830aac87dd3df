/*
 * Wraps a native enhancer reached through a long handle and exposes it as a plugin with three
 * parameters. Max Amplitude is real, ranging from 0 to 1 and defaulting to 1; mode and DSP
 * readiness are chosen from string lists. The enhancer listens to every parameter, so each change
 * reaches native code through onChange, keyed by the parameter id. init and process pass the rate,
 * channel count and sample buffers straight to native code, and finalize releases the handle.
 */
package com.galrera.motiv.enhancelib;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;
import com.galrera.motiv.usbaudiolib.plugins.reserved.PluginParameterImpl;

import java.util.ArrayList;
import java.util.List;

public class AudioEnhancer implements AudioEnhancerPlugin, PluginParameter.Listener {
    private List<PluginParameter> parameters;
    private long handle;
    private String name;

    public AudioEnhancer(){
        // The handle must exist before createParameters runs, because onChange passes it to native
        // code.
        handle = AudioEnhancer_new();
        name = this.getClass().getSimpleName();
        createParameters();
    }

    /**
     * Create the list of parameters for this plugin and add self as a listener to each. Initialize
     * the value of each parameter.
     */
    private void createParameters(){
        parameters = new ArrayList<>();
        parameters.add(
        new PluginParameterImpl(0, "Max Amplitude",
        PluginParameter.ParameterType.REAL, 0.0f, 1.0f, 1.0f));
        parameters.add(
        new PluginParameterImpl(1, "Enhance Mode",
        ENHANCE_MODE_VALUES, 0.0f));
        parameters.add(
        new PluginParameterImpl(2,
        "Enhance Dsp Ready", ENHANCE_DSP_READY_VALUES, 0.0f));

        /* Add self as listener so that the native side can be notified when a value changes. */
        for(int i = 0; i < parameters.size(); i++){
            PluginParameter param = parameters.get(i);
            param.addListener(this);
            // Re-setting each current value after the listener is attached, not before, lets any
            // notification it raises reach onChange and so the native handle.
            param.setValue(param.getValue());
        }
    }

    @Override
    public void finalize() throws Throwable{
        AudioEnhancer_delete(handle);
        super.finalize();
    }

    @Override
    public long getHandle(){
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<PluginParameter> getParameters(){
        /* Return a copy of list so the caller cannot modify the internal data structure */
        return new ArrayList<>(parameters);
    }

    @Override
    public void init(int audioSampleRate, int audioNumberOfChannels){
        AudioEnhancer_init(handle, audioSampleRate, audioNumberOfChannels);
    }

    @Override
    public void onChange(PluginParameter param){
        // The ids 0, 1 and 2 given in createParameters are what native code uses to tell the
        // parameters apart.
        AudioEnhancer_setParameter(handle, param.getId(), param.getValue());
    }

    /**
     * Perform the audio enhancement process.
     */
    @Override
    public void process(float[] data, int numFrames){
        AudioEnhancer_process(handle, data, numFrames);
    }

    @Override
    public void setName(String name){
        this.name = name;
    }

    @Override
    public AudioPlugin clone() {
        // The copy gets its own native handle and default parameters; this instance's name and
        // current values are not carried over.
        AudioEnhancer obj = new AudioEnhancer();
        return obj;
    }
    /**
     * Entry order matches AudioEnhancerMode and EnhanceDspReady in the plugin interface.
     */
    private static final String[] ENHANCE_MODE_VALUES = {"LIGHT", "MEDIUM", "HEAVY", "OFF"};
    private static final String[] ENHANCE_DSP_READY_VALUES = {"NO", "YES"};
    
    private native long AudioEnhancer_new();
    private native void AudioEnhancer_delete(long handle);
    private native void AudioEnhancer_setParameter(long handle, int id, float value);
    private native void AudioEnhancer_init(long handle, int audioSampleRate,
    int audioNumberOfChannels);
    private native void AudioEnhancer_process(long handle, float[] data, int numFrames);

    static {
        // Runs at class initialization, so the library is loaded before any constructor calls a
        // native method.
        System.loadLibrary("enhance");
    }
}
