package preset;

import dsp.AppServices;

/**
 * Plain data holder that PresetManager.writePreset fills from the saved JSON text with Gson; there
 * only eventName is read. The preset list and details screens read the same JSON into it; the list
 * also uses it for its microphone header rows.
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
    public AppServices.Switch2 limiter;
    public AppServices.BoostLevel boostLevel;
    public String eventName;
    public AppServices.EqMode eqMode;
    public int monitorMix;
    public AppServices.Switch2 stereoSwap;
    public String modeName;
    public String firmwareVersion;
    public String dspVersion;

    // Where the file lies: the list keeps its folder, the details screen the folder with a
    // trailing separator.
    public String folderPath;
    public String directory;
    // List rows: a header row carries only the microphone name.
    public boolean header;
    public boolean selected;
    public int position;

}
