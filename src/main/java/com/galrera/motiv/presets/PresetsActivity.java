/*
 * Lists the stored presets for a mic. onCreate builds a UI bridge, a list model backed by the
 * application's device bridge, and a list presenter. It then adds every entry of the Presets
 * folder under the app data directory to the model, sorts them, and passes them to the presenter's
 * onPresetsLoaded. Results from a screen started with request code 1001 arrive in
 * onActivityResult. A delete result removes the current item. A rename result changes the item's
 * sort key and re-sorts each header group. An apply result closes this screen. Connection
 * listening and refresh follow the resume/pause pairing used by the details screen.
 */
package com.galrera.motiv.presets;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.UsbController.ConnectionListener;
import com.galrera.motiv.presets.view.PresetUiView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import bridge.PresetUiBridge;
import checks.CollectionChecks;
import listmodel.PresetListContract;
import listmodel.PresetListModel;
import listpresenter.PresetListPresenter;
import listpresenter.PresetListPresenterImpl;
import app.core.MediaStoreUtils;
import preset.Preset;
import preset.PresetSorter;
import dsp.AppServices;

public class PresetsActivity extends ScreenAwakeActivity implements ConnectionListener {

    public static final int DEFAULT_REQUEST = 0;

    public MediaStoreUtils presenter;
    public PresetUiBridge uiBridge;
    public PresetListPresenter listPresenter;

    @Override
    public void onConnectionChanged(boolean isConnected, boolean wasConnected) {
        if(!isConnected) {
            presenter.reset();
            ((PresetListPresenterImpl) listPresenter).refresh();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request 1001 that come back with RESULT_OK and non-null data are
        // handled; all others are ignored.
        if(requestCode == 1001 && resultCode == RESULT_OK && data != null){

            if(data.getExtras() != null) {
                Bundle b = data.getExtras();

                Set<String> keys = b.keySet();

                // Calling equalsIgnoreCase on the literal makes a missing "delete" value simply
                // compare false.
                if("delete".equalsIgnoreCase(b.getString("delete"))) {
                    PresetUiView view = (PresetUiView) ((PresetListPresenterImpl) listPresenter).bridge.view;
                    // The item is located by its full path, folderPath + separator + sortKey. A
                    // result of -1 leaves the list unchanged.
                    Preset selected = view.presets.get(view.adapter.currentIndex);
                    int index = view.indexOfFile(selected.folderPath + File.separator + selected.sortKey);
                    if (index != -1) {
                        // The list changes only after the index is found, and refreshPresets then
                        // redraws it.
                        view.presets.remove(index);
                        view.refreshPresets();
                    }
                } else if(keys.contains("rename")) {
                    String newName = b.getString("rename");
                    PresetUiView view = (PresetUiView) ((PresetListPresenterImpl) listPresenter).bridge.view;
                    view.searchView.onActionViewCollapsed();
                    Preset selected = view.presets.get(view.adapter.currentIndex);
                    // The renamed item stays at its old index until the regrouping below moves it.
                    selected.sortKey = newName;
                    view.presets.set(view.adapter.currentIndex, selected);
                    List<Preset> presets = view.presets;
                    int size = presets.size();
                    ArrayList<Preset> sorted = new ArrayList<>();
                    ArrayList<Preset> group = new ArrayList<>();
                    // Sort each run of items between headers, keeping headers in place.
                    for (int i = 0; i < size; i++) {
                        Preset item = presets.get(i);
                        // For example, [H1, x, y, H2, z] becomes [H1, sorted(x, y), H2,
                        // sorted(z)]. Each group is flushed into the result when the next header
                        // is reached.
                        if (item.header) {
                            if (group.size() > 0) {
                                PresetSorter.sort(group);
                                sorted.addAll(group);
                                group.clear();
                            }
                            sorted.add(item);
                        } else {
                            group.add(item);
                            // The last run has no header after it, so it is flushed at the final
                            // index. If the list ends with a header, the run before it was already
                            // flushed when that header was reached.
                            if (i == size - 1) {
                                PresetSorter.sort(group);
                                sorted.addAll(group);
                            }
                        }
                    }
                    // The view's list is swapped first, then positions are updated, and then the
                    // adapter receives the same sorted list.
                    view.presets = sorted;
                    view.updatePositions();
                    view.adapter.setPresets(sorted);
                } else if(("apply").equalsIgnoreCase(b.getString("apply"))) {
                    // An applied preset also closes this list screen.
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        ((PresetUiView) uiBridge.view).activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presets);

        if(getIntent().getExtras() == null) {
            // Without extras the activity closes before any view or model is created.
            finish();
            return;
        }

        String micName = getIntent().getExtras().getString("micName");
        String fwversion = getIntent().getExtras().getString("fwVersion");
        String dspversion = getIntent().getExtras().getString("dspVersion");

        LinearLayout bridgeLayout = (LinearLayout) findViewById(R.id.presetUIBridge);
        uiBridge = new PresetUiBridge(this, bridgeLayout);
        // The device bridge comes from the application object, which must be a MotivApplication.
        AppServices appServices = ((MotivApplication) getApplication()).deviceBridge;
        PresetListModel listModel  = new PresetListModel(appServices, micName);
        listPresenter = new PresetListPresenterImpl(uiBridge, listModel, micName, fwversion, dspversion);

        String dirPath = getApplicationInfo().dataDir + File.separator + "Presets";
        PresetListModel presetListModel = (PresetListModel) ((PresetListPresenterImpl) listPresenter).model;
        // presetsPath is set before the scan so the model knows the folder it was loaded from.
        presetListModel.presetsPath = dirPath;
        File presetsDir = new File(dirPath);
        try {
            // The list is reset before scanning. A missing or empty folder leaves it empty, and
            // onPresetsLoaded is then not called.
            presetListModel.presets = new ArrayList<>();
            if (presetsDir.exists()) {
                // listFiles() returns null when the path is not a directory or cannot be read, and
                // that case is skipped.
                File[] files = presetsDir.listFiles();
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        // Every folder entry, file or subfolder, is passed to addPreset.
                        presetListModel.addPreset(file);
                    }
                    PresetSorter.sort(presetListModel.presets);
                    PresetListContract.Listener listener = presetListModel.listener;
                    List<Preset> presets = presetListModel.presets;
                    ((PresetListPresenterImpl) listener).onPresetsLoaded(presets);
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is printed, and setup continues with creating the
            // MediaStoreUtils helper.
            e.printStackTrace();
        }
        presenter = new MediaStoreUtils();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the listener stops connection callbacks while another activity is in front.
        app.controller.connectionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // As on the details screen, the presenter is refreshed only when
        // CollectionChecks.isEmpty() returns false.
        if(!CollectionChecks.isEmpty()) {
            ((PresetListPresenterImpl) listPresenter).refresh();
        }

        app.controller.connectionListener = this;
    }

}
