package preset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import app.core.MediaFileUtils;
import dsp.AppServices;
import model.DeviceModels;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * Saving the microphone's settings as a preset from the mic settings screen's save button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicConnection.class)
public class PresetManagerTest {
    // The app's start as MotivShellTest drives it: services bound, splash, then the tabs.
    private final MotivShellTest shell = new MotivShellTest();
    private AdvancedSettingsFragment settings;
    private File dir;

    @After
    public void tearDown() {
        shell.tearDown();
    }

    /** The mic settings screen with the stand-in microphone in the given DSP mode. */
    private void open(int model, String mode) throws Exception {
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(model);
        shell.mic.values.put("dspMode", mode);
        settings = shell.startFromSplash().recordFragment.advSettingsFragment;
        for (int i = 0; i < 1500 && !String.valueOf(AppServices.connectedDevice.getMode()).equals(mode); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(mode, String.valueOf(AppServices.connectedDevice.getMode()));
        dir = new File(shell.app.getApplicationInfo().dataDir, "Presets");
    }

    /** Taps the save button; the name dialog suggests suggested, and saves under name. */
    private PresetManager save(String suggested, String name) {
        settings.presetSaveButton.performClick();
        PresetManager manager = settings.savePresetDialog;
        EditText field = manager.saveDialog.findViewById(R.id.editTextName);
        assertEquals(suggested, field.getText().toString());
        field.setText(name);
        manager.saveDialog.findViewById(R.id.buttonPositive).performClick();
        return manager;
    }

    private static String read(File file) {
        return MediaFileUtils.readFileText(file.getPath());
    }

    @Test
    public void savesUnderTheChosenNameAndOverwritesOnlyWhenConfirmed() throws Exception {
        open(DeviceModels.MV7, "1");
        save("Preset 1", "Talk");
        File file = new File(dir, "Talk");
        assertEquals(StandInMicrophone.productName(DeviceModels.MV7), new Gson().fromJson(read(file), Preset.class).name);

        // The next save suggests the next number, and the same name is only written after the
        // overwrite prompt is confirmed.
        try (FileWriter out = new FileWriter(file)) {
            out.write("before");
        }
        PresetManager second = save("Preset 2", "Talk");
        assertTrue(second.overwriteDialog.isShowing());
        assertEquals("before\n", read(file));
        second.overwriteDialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals(StandInMicrophone.productName(DeviceModels.MV7), new Gson().fromJson(read(file), Preset.class).name);

        // A name with a path separator is refused.
        assertTrue(save("Preset 2", "a/b").invalidNameDialog.isShowing());
        assertEquals(1, dir.list().length);
    }

    @Test
    public void anMviInAPendingModeSavesNothing() throws Exception {
        open(DeviceModels.MVI, "6");
        settings.presetSaveButton.performClick();
        PresetManager manager = settings.savePresetDialog;
        assertTrue(manager.notSaveDialog.isShowing());
        manager.notSaveDialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals(0, dir.list().length);
    }
}
