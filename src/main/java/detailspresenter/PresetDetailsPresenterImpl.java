package detailspresenter;

import com.galrera.motiv.presets.presetdetails.view.PresetDetailsUiView;

import java.io.File;

import bridge.PresetDetailsUiBridge;
import detailsmodel.PresetDetailsModel;
import preset.Preset;

/**
 * Shows the model's preset in the details view, for the microphone the screen was opened with.
 */
public class PresetDetailsPresenterImpl implements PresetDetailsPresenter {

    public PresetDetailsUiBridge bridge;
    public PresetDetailsModel model;

    public PresetDetailsPresenterImpl(PresetDetailsUiBridge bridge, PresetDetailsModel model, String dspVersion, String fwVersion, String micName) {
        this.bridge = bridge;
        this.model = model;
        model.listener = this;
        PresetDetailsUiView view = bridge.view;
        view.setCurrentMicName(micName);
        view.setMicFWVersion(fwVersion);
        view.setMicDSPVersion(dspVersion);
    }

    @Override
    public void onPresetLoaded(Preset preset) {
        bridge.view.setPreset(preset);
    }

    /**
     * Reads the shown preset's file again, under its current name, and shows it. Nothing happens
     * before a preset was loaded or when its file is gone; a read failure is printed.
     */
    public void refresh() {
        Preset preset = model.preset;
        if (preset == null) {
            return;
        }
        File file = new File(preset.directory + preset.sortKey);
        try {
            if (file.isFile()) {
                model.loadPreset(file, preset.directory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
