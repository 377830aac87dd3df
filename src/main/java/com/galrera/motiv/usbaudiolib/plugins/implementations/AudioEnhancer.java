/*
 * Wraps a native audio enhancer as an AudioPlugin. The constructor creates the native instance and
 * keeps its handle, which each later native call passes back. It also builds two parameters, a
 * real maximum amplitude from 0 to 1 and an enhance mode picked from a list, and registers itself
 * as a listener on each. Every value change is then forwarded to native code by parameter id. init
 * passes the sample rate and buffer size to native code, process passes a float buffer and frame
 * count, and the native instance is freed on finalization.
 */
package com.galrera.motiv.usbaudiolib.plugins.implementations;

import com.galrera.motiv.usbaudiolib.AudioManager;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioEnhancerPlugin;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;
import com.galrera.motiv.usbaudiolib.plugins.reserved.PluginParameterImpl;

import java.util.ArrayList;
import java.util.List;

public class AudioEnhancer implements AudioEnhancerPlugin, PluginParameter.Listener {

    // must be same as ones in lib interface
    public final static String[] ENHANCE_MODE_VALUES = new String[]{"OFF", "LIGHT", "MEDIUM", "HEAVY"};
    static {
        // The library is loaded when the class initializes, before any of the native methods below
        // can be called.
        AudioManager.loadLibrary();
    }
    public long handle;
    public String name;
    public List<PluginParameter> parameters;

    public AudioEnhancer() {
        handle = AudioEnhancer_new();
        name = AudioEnhancer.class.getSimpleName();
        createParameters();
    }

    private void createParameters() {
        parameters = new ArrayList<PluginParameter>();

        // Maximum amplitude is real-valued over 0.0 to 1.0 and starts at 1.0.
        PluginParameter parameter = new PluginParameterImpl(0, "Max Amplitude", PluginParameter.ParameterType.REAL, 0.0f, 1.0f, 1.0f);
        parameters.add(parameter);
        parameter = new PluginParameterImpl(1, "Enhance Mode", ENHANCE_MODE_VALUES, 0.0f);
        parameters.add(parameter);

        int size = parameters.size();
        for (int i=0; i<size; ++i) {
            parameter = parameters.get(i);
            parameter.addListener(this);
            // The listener is added before each value is re-set to itself, so any notification
            // from setValue reaches onChange and sends the starting value to the native instance.
            parameter.setValue(parameter.getValue());
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the native instance behind handle when this object is collected.
        AudioEnhancer_delete(handle);
        super.finalize();
    }

    @Override
    public long getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<PluginParameter> getParameters() {
        // Returns a copy of the list, so callers cannot add or remove parameters, but the
        // parameter objects themselves are shared.
        return new ArrayList<PluginParameter>(parameters);
    }

    @Override
    public void init(int sampleRate, int bufferFrames) {
        AudioEnhancer_init(handle, sampleRate, bufferFrames);
    }

    @Override
    public void onChange(PluginParameter param) {
        // Forwards by numeric id: 0 is amplitude and 1 is mode, as assigned in createParameters.
        AudioEnhancer_setParameter(handle, param.getId(), param.getValue());
    }

    @Override
    public void process(float[] buffer, int frames) {
        AudioEnhancer_process(handle, buffer, frames);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public AudioPlugin clone() {
        // Returns a fresh instance with a new native handle and default parameters; current values
        // and any name set through setName are not carried over.
        return new AudioEnhancer();
    }

    private native void AudioEnhancer_delete(long handle);
    private native void AudioEnhancer_init(long handle, int sampleRate, int bufferFrames);
    private native long AudioEnhancer_new();
    private native void AudioEnhancer_process(long handle, float[] buffer, int frames);
    private native void AudioEnhancer_setParameter(long handle, int parameterId, float value);
}
