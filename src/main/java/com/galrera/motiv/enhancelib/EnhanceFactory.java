package com.galrera.motiv.enhancelib;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.util.HashMap;
import java.util.Map;

public class EnhanceFactory {
    public static final String AUDIO_ENHANCER = "AudioEnhancer";
    private Map<String, AudioPlugin> plugins;
    private PreprocessorInterface preProcessor;
    private AudioChangeObserverInterface audioChangeObserver;

    public EnhanceFactory(){
        plugins = new HashMap<>();
        preProcessor = null;
        audioChangeObserver = null;
        /* Create the plugins */
        AudioEnhancer ae = new AudioEnhancer();
        // Constructing this prototype runs AudioEnhancer's static block, which loads the "enhance"
        // library.
        plugins.put(AUDIO_ENHANCER, ae);
    }

    /**
     * Create an instance of the requested plugin.
     * @param name The key of the plugin to create.
     * @return The new plugin instance.
     */
    public AudioPlugin createPlugin(String name){
        // The stored prototype is never handed out. Callers get a clone, or null for an unknown
        // name or a failed clone.
        AudioPlugin rPlugin = null;
        AudioPlugin plugin = plugins.get(name);
        if(plugin != null){
            try{
                rPlugin = (AudioPlugin) plugin.clone();
            } catch(CloneNotSupportedException e){
                e.printStackTrace();
            }
        }
        return rPlugin;
    }

    /**
     * Get a reference to the required class. Create a new instance if needed.
     * @return The AudioChangeObserver object
     */
    public AudioChangeObserverInterface getAudioChangeObserver(){
        // One observer per factory, created on the first call.
        if(audioChangeObserver == null){
            audioChangeObserver = new AudioChangeObserver();
        }
        return audioChangeObserver;
    }

    /**
     * Get an instance of the AudioEnhancer plugin
     * @return The new plugin instance.
     */
    public AudioPlugin getEnhancer(){
        return createPlugin(AUDIO_ENHANCER);
    }

    /**
     * Get a reference to the required class. Create a new instance if needed.
     * @return The Preprocessor object
     */
    public PreprocessorInterface getPreprocessor(){
        // One preprocessor per factory, created on the first call.
        if(preProcessor == null){
            preProcessor = new Preprocessor();
        }
        return preProcessor;
    }

}
