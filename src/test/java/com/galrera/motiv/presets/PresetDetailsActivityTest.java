package com.galrera.motiv.presets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.galrera.motiv.presets.presetdetails.view.PresetDetailsUiView;
import com.galrera.motiv.presets.view.PresetUiView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import analytics.consent.AnalyticsManager;
import analytics.consent.NoOpAnalyticsTracker;
import app.core.MediaStoreUtils;
import detailspresenter.PresetDetailsPresenterImpl;
import listpresenter.PresetListPresenterImpl;
import dsp.AppServices;
import model.DeviceModels;
import prefs.PreferenceHelper;
import preset.Preset;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

@RunWith(RobolectricTestRunner.class)
public class PresetDetailsActivityTest {
    // the product names the microphones report (the stand-in takes them from the app's own table)
    private static final String MV88_PLUS_NAME = StandInMicrophone.productName(DeviceModels.MV88_PLUS);
    private static final String MV7_NAME = StandInMicrophone.productName(DeviceModels.MV7);


    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws IOException {
        // A static tracker, set before any activity starts so that analytics calls during the test
        // go to the no-op implementation.
        AnalyticsManager.tracker = new NoOpAnalyticsTracker();
        // Presets live in a folder in the app's data directory; the same path, with a trailing
        // separator, is passed to the screen as its folder.
        dir = new File(context.getApplicationInfo().dataDir, "Presets");
        dir.mkdirs();
        // Two presets for the same microphone, so a rename of one can clash with the other.
        write("Vocal");
        write("Band");
    }

    // A preset as the advanced settings page saves it.
    private void write(String name) throws IOException {
        Preset preset = new Preset();
        preset.name = MV88_PLUS_NAME;
        preset.volume = 12.0f;
        preset.monitorMix = 40;
        preset.sampleRate = 1;
        preset.stereoMode = AppServices.StereoMode.MONO;
        preset.limiter = AppServices.Switch2.ON;
        preset.compressorMode = AppServices.CompressorMode.LIGHT;
        preset.hpfFrequency = AppServices.HpfFrequency.HPF_75HZ;
        preset.stereoSwap = AppServices.Switch2.OFF;
        preset.boostLevel = AppServices.BoostLevel.BOOST_0DB;
        // The firmware and DSP versions stored here match what the open helper passes by default,
        // which is what lets apply succeed.
        preset.eqGains = new float[]{0, 2, -2, 4, 0};
        preset.firmwareVersion = "1.2";
        preset.dspVersion = "3.4";
        FileWriter writer = new FileWriter(new File(dir, name));
        writer.write(new Gson().toJson(preset));
        writer.close();
    }

    /**
     * Always opens the preset named Vocal with DSP version 3.4; only the microphone name and
     * firmware version vary between tests.
     */
    private PresetDetailsActivity open(String micName, String fwVersion) {
        Intent intent = new Intent(context, PresetDetailsActivity.class)
                .putExtra("micName", micName)
                .putExtra("presetFolderPath", dir.getPath() + File.separator)
                .putExtra("fileName", "Vocal")
                .putExtra("fwVersion", fwVersion)
                .putExtra("dspVersion", "3.4");
        // setup() takes the activity through create, start and resume, so its views and presenter
        // exist on return.
        return Robolectric.buildActivity(PresetDetailsActivity.class, intent).setup().get();
    }

    private static PresetDetailsUiView view(PresetDetailsActivity activity) {
        return ((PresetDetailsPresenterImpl) activity.detailsPresenter).bridge.view;
    }

    private static String latestText(int id) {
        // Reads a text view from whichever dialog was shown last, which is how refusal and error
        // dialogs are checked.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Opens the rename dialog, types the name and confirms, the same steps a user takes.
     */
    private static void rename(PresetDetailsUiView view, String name) {
        view.renameButton.performClick();
        ((EditText) view.renameDialog.findViewById(R.id.editTextName)).setText(name);
        view.renameDialog.findViewById(R.id.buttonPositive).performClick();
    }

    @Test
    @Config(shadows = ShadowMicConnection.class)
    public void aPresetSavedOnTheDeviceTabShowsItsDetails() throws Exception {
        MotivShellTest shell = new MotivShellTest();
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        try {
            MotivActivity main = shell.startFromSplash();
            AdvancedSettingsFragment device = main.recordFragment.advSettingsFragment;
            // Saving from the device tab goes through its save dialog. The next click opens the
            // preset list, which is caught as the next started activity and built by hand.
            device.presetSaveButton.performClick();
            device.savePresetDialog.saveDialog.findViewById(R.id.buttonPositive).performClick();
            device.presetContainer.performClick();
            PresetsActivity presets = Robolectric.buildActivity(PresetsActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            PresetUiView list = ((PresetListPresenterImpl) presets.listPresenter).bridge.view;
            // The list lays out its rows at the next frames.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The row of the preset just saved, under the microphone's header.
            for (int row = 0; row < list.presets.size(); row++) {
                Preset preset = list.presets.get(row);
                if (!preset.header && shell.mic.device.getProductName().equals(preset.name)) {
                    list.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
                }
            }
            PresetDetailsActivity details = Robolectric.buildActivity(PresetDetailsActivity.class,
                    shadowOf(presets).getNextStartedActivity()).setup().get();
            // The details open and show the MV7's monitor mix.
            assertTrue(view(details).adapter.detailMap.containsKey(context.getString(R.string.txt_monitor_mix_label)));
        } finally {
            shell.tearDown();
        }
    }

    @Test
    public void renameRefusesDuplicateAndInvalidNamesAndReportsTheNewName() {
        PresetDetailsActivity activity = open(MV88_PLUS_NAME, "1.2");
        PresetDetailsUiView view = view(activity);
        assertEquals("Vocal", ((TextView) view.toolbar.findViewById(R.id.toolbar_title)).getText().toString());

        // Names are compared ignoring case.
        rename(view, "band");
        assertEquals(context.getString(R.string.txt_cannot_rename_file_title), latestText(R.id.textTitle));
        // A name with a colon is refused with the message the media store helper gives for it, and
        // the Vocal file is left in place.
        rename(view, "a:b");
        assertEquals(MediaStoreUtils.findConflictMessage(context, "a:b"), latestText(R.id.textMessage));
        assertTrue(new File(dir, "Vocal").exists());

        // A valid rename moves the file on disk and updates the toolbar title right away.
        rename(view, "Podcast");
        assertFalse(new File(dir, "Vocal").exists());
        assertTrue(new File(dir, "Podcast").exists());
        assertEquals("Podcast", ((TextView) view.toolbar.findViewById(R.id.toolbar_title)).getText().toString());

        // Going back reports the new name to the caller under the rename key with RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Podcast", shadowOf(activity).getResultIntent().getStringExtra("rename"));
    }

    @Test
    public void deleteRemovesTheFileAndTellsTheList() {
        PresetDetailsActivity activity = open(MV88_PLUS_NAME, "1.2");
        // Delete asks for confirmation first; only the dialog's positive button removes the file
        // and finishes the screen.
        view(activity).deleteButton.performClick();
        view(activity).deleteDialog.findViewById(R.id.buttonPositive).performClick();
        assertFalse(new File(dir, "Vocal").exists());
        assertTrue(activity.isFinishing());
        assertEquals("delete", shadowOf(activity).getResultIntent().getStringExtra("delete"));
    }

    @Test
    public void applyNeedsTheSameMicAndVersionsThenStoresThePreset() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // A different microphone from the one the preset was saved on leaves the apply button
        // disabled.
        assertFalse(view(open(MV7_NAME, "1.2")).applyButton.isEnabled());

        // With the right microphone but firmware 1.3 against the saved 1.2, the button is enabled.
        // Pressing it shows the cannot-apply dialog and leaves the applied flag unset.
        PresetDetailsUiView view = view(open(MV88_PLUS_NAME, "1.3"));
        view.applyButton.performClick();
        assertEquals(context.getString(R.string.txt_presets_not_apply_title), latestText(R.id.textTitle));
        assertFalse(prefs.getBoolean("Is Applied Preset", false));

        PresetDetailsActivity activity = open(MV88_PLUS_NAME, "1.2");
        view = view(activity);
        view.applyButton.performClick();
        // With a matching microphone and versions, the click itself stores the applied flag and
        // the preset's full path. Confirming the dialog then finishes the screen with the apply
        // result.
        assertTrue(prefs.getBoolean("Is Applied Preset", false));
        assertEquals(dir.getPath() + File.separator + "Vocal", prefs.getString("Applied Preset", null));
        view.applyDialog.findViewById(R.id.buttonPositive).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("apply", shadowOf(activity).getResultIntent().getStringExtra("apply"));
    }
}
