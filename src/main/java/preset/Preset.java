package preset;

import dsp.AppServices;

/**
 * Plain data holder that PresetManager.writePreset fills from the saved JSON text with Gson; there
 * only eventName is read.
 */
public class Preset {

    public String name;
    public String author;
    public String description;
    public String category;
    /**
     * PresetSorter compares presets by this key, so it must be non-null on every sorted preset.
     */
    public String sortKey;
    public boolean enabled;
    public boolean locked;
    public int version;
    public float volume;
    public int sampleRate;
    public AppServices.Switch2 compressorSwitch;
    public AppServices.CompressorMode compressorMode;
    public float[] eqGains;
    public int channelCount;
    public AppServices.StereoMode stereoMode;
    public AppServices.StereoWidth stereoWidth;
    public AppServices.HpfFrequency hpfFrequency;
    public AppServices.Switch2 limiterSwitch;
    public AppServices.BoostLevel boostLevel;
    public String eventName;
    public AppServices.EqMode eqMode;

}
