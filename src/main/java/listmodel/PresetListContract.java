package listmodel;

import java.util.List;

import preset.Preset;

public interface PresetListContract {

    /**
     * Gets the presets read from the presets folder, sorted by file name.
     */
    interface Listener {
        void onPresetsLoaded(List<Preset> presets);
    }
}
