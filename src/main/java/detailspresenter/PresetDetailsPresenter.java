package detailspresenter;

import preset.Preset;

/**
 * The presenter of the preset details screen; the model hands it the preset it read.
 */
public interface PresetDetailsPresenter {
    void onPresetLoaded(Preset preset);
}
