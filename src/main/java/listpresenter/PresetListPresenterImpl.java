package listpresenter;

import com.galrera.motiv.presets.view.PresetUiView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.MediaStoreUtils;
import bridge.PresetUiBridge;
import listmodel.PresetListContract;
import listmodel.PresetListModel;
import preset.Preset;
import preset.PresetSorter;

/**
 * Shows the model's presets in the list view, grouped by microphone.
 */
public class PresetListPresenterImpl implements PresetListPresenter, PresetListContract.Listener {

    public PresetUiBridge bridge;
    public PresetListModel model;

    public PresetListPresenterImpl(PresetUiBridge bridge, PresetListModel model, String micName, String fwVersion, String dspVersion) {
        this.bridge = bridge;
        this.model = model;
        model.listener = this;
        PresetUiView view = bridge.view;
        view.setCurrentMicName(micName);
        view.setMicFWVersion(fwVersion);
        view.setMicDSPVersion(dspVersion);
    }

    /**
     * Each microphone's presets follow a header row with its name; microphones come in the order
     * of their first preset, and the presets keep their order.
     */
    @Override
    public void onPresetsLoaded(List<Preset> presets) {
        List<Preset> rows = new ArrayList<>();
        for (String name : MediaStoreUtils.getPresetNames(presets)) {
            Preset header = new Preset();
            header.header = true;
            header.name = name;
            rows.add(header);
            for (Preset preset : presets) {
                if (name.equals(preset.name)) {
                    rows.add(preset);
                }
            }
        }
        PresetUiView view = bridge.view;
        view.presets = rows;
        view.updatePositions();
        view.adapter.setPresets(rows);
        if (rows.size() == 0) {
            view.hideSearchItem();
            view.hideSelectItem();
        } else {
            view.searchItem.setVisible(true);
            view.showSelectItem();
        }
    }

    /**
     * Reads the presets folder again and shows it. A preset that cannot be read is printed and
     * leaves the list as it was.
     */
    public void refresh() {
        try {
            model.presets = new ArrayList<>();
            File[] files = new File(model.presetsPath).listFiles();
            if (files != null) {
                for (File file : files) {
                    model.addPreset(file);
                }
            }
            PresetSorter.sort(model.presets);
            onPresetsLoaded(model.presets);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
