/*
 * Shows the details of one preset. onCreate reads the mic name, preset folder, file name, and DSP
 * and firmware versions from the intent extras. It then wires a UI bridge, a model and a
 * presenter, and loads the preset file into the model when it exists as a regular file. While
 * resumed, the activity is the app controller's connection listener; when the device disconnects,
 * it resets its MediaStoreUtils helper and refreshes the details presenter. Back navigation clears
 * the stored "Is Applied Preset" flag, calls the view's setRenameResult, and finishes.
 */
package com.galrera.motiv.presets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.R;
import com.galrera.motiv.UsbController.ConnectionListener;
import com.galrera.motiv.presets.presetdetails.view.PresetDetailsUiView;

import java.io.File;

import bridge.PresetDetailsUiBridge;
import checks.CollectionChecks;
import detailsmodel.PresetDetailsModel;
import detailspresenter.PresetDetailsPresenter;
import detailspresenter.PresetDetailsPresenterImpl;
import app.core.MediaStoreUtils;
import prefs.PreferenceHelper;

public class PresetDetailsActivity extends ScreenAwakeActivity implements ConnectionListener {

    public static final int DEFAULT_REQUEST = 0;

    public MediaStoreUtils presenter;
    public PresetDetailsPresenter detailsPresenter;




    @Override
    public void onConnectionChanged(boolean isConnected, boolean wasConnected) {
        if (!isConnected) {
            presenter.reset();
            ((PresetDetailsPresenterImpl) detailsPresenter).refresh();
        }
    }


    @Override
    public void onBackPressed() {
        // The view is reached by casting to the concrete presenter and UI view types that onCreate
        // builds.
        PresetDetailsUiView v = (PresetDetailsUiView) ((PresetDetailsPresenterImpl) detailsPresenter).bridge.view;
        SharedPreferences prefs = PreferenceHelper.getPreferences(v.context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("Is Applied Preset", false);
        // apply() queues the write instead of blocking the UI thread.
        edit.apply();

        v.setRenameResult();
        // The activity is finished through the view's own activity reference.
        v.activity.finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.galrera.motiv.R.layout.activity_preset_details);

        if(getIntent().getExtras() == null) {
            // Without extras nothing is built, and the return stops the rest of setup.
            finish();
            return;
        }

            Bundle bundle = getIntent().getExtras();
            String micName = bundle.getString("micName");
            String presetFolderPath = bundle.getString("presetFolderPath");
            String fileName = bundle.getString("fileName");
            String dspVersion = bundle.getString("dspVersion");
            String fwVersion = bundle.getString("fwVersion");
            LinearLayout bridgeLayout = (LinearLayout) findViewById(com.galrera.motiv.R.id.presetDetailsUIBridge);
            PresetDetailsUiBridge bridge = new PresetDetailsUiBridge(this, bridgeLayout);
            PresetDetailsModel model = new PresetDetailsModel();
            PresetDetailsPresenterImpl presenterImpl = new PresetDetailsPresenterImpl(bridge, model, dspVersion, fwVersion, micName);
            detailsPresenter = presenterImpl;
            PresetDetailsModel detailsModel = (PresetDetailsModel) presenterImpl.model;
            // No separator is inserted, so the folder path must already end with one. For example,
            // "/x/Presets/" plus "a.preset" gives "/x/Presets/a.preset".
            String presetPath = presetFolderPath.concat(fileName);
            File presetFile = new File(presetPath);
            // Any failure while loading is printed and ignored, and the screen stays open.
            try {
                if (presetFile.exists() && presetFile.isFile()) {
                    detailsModel.loadPreset(presetFile, presetFolderPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        presenter = new MediaStoreUtils();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The app's UsbController has a single listener slot, so only the resumed activity gets
        // connection events.
        app.controller.connectionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The refresh runs only when the no-argument CollectionChecks.isEmpty() returns false. It
        // also runs on the first resume, right after onCreate.
        if(!CollectionChecks.isEmpty()) {
            ((PresetDetailsPresenterImpl) detailsPresenter).refresh();
        }

        // Registering here pairs with clearing the listener in onPause.
        app.controller.connectionListener = this;
    }







}
