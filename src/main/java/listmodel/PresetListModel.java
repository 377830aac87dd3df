package listmodel;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.MediaFileUtils;
import dsp.AppServices;
import preset.Preset;

/**
 * The saved presets of the presets folder, one per file.
 */
public class PresetListModel {

    public AppServices appServices;
    public String micName;
    public String presetsPath;
    public List<Preset> presets = new ArrayList<>();
    public PresetListContract.Listener listener;

    public PresetListModel(AppServices appServices, String micName) {
        this.appServices = appServices;
        this.micName = micName;
    }

    /**
     * Reads the preset JSON of file and adds it; the file name is the preset's name in the list.
     */
    public void addPreset(File file) {
        String json = MediaFileUtils.readFileText(file.getPath());
        Preset preset = new Gson().fromJson(json, Preset.class);
        preset.sortKey = file.getName();
        preset.folderPath = file.getParent();
        presets.add(preset);
    }
}
