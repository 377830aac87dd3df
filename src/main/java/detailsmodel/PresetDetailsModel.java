package detailsmodel;

import com.google.gson.Gson;

import java.io.File;

import app.core.MediaFileUtils;
import detailspresenter.PresetDetailsPresenter;
import preset.Preset;

/**
 * The one saved preset the details screen shows.
 */
public class PresetDetailsModel {

    public Preset preset;
    public PresetDetailsPresenter listener;

    /**
     * Reads the preset JSON of file, which lies in folderPath (ending with a separator), and hands
     * it to the listener.
     */
    public void loadPreset(File file, String folderPath) {
        String json = MediaFileUtils.readFileText(file.getPath());
        Preset preset = new Gson().fromJson(json, Preset.class);
        preset.sortKey = file.getName();
        preset.directory = folderPath;
        this.preset = preset;
        listener.onPresetLoaded(preset);
    }
}
