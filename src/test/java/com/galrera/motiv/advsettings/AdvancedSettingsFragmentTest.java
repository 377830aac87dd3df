package com.galrera.motiv.advsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.PermissionChecker;
import app.recording.ModeFragment;
import dsp.AppServices;
import model.DeviceModels;
import prefs.PreferenceHelper;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * The mic settings screen with a stand-in MV7: a preset chosen in the preset list is applied when
 * the screen resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicConnection.class)
public class AdvancedSettingsFragmentTest {
    // The app's start as MotivShellTest drives it: services bound, splash, then the tabs.
    private final MotivShellTest shell = new MotivShellTest();

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    public void aChosenPresetReachesTheMicrophoneOnResume() throws Exception {
        MotivApplication app = shell.app;
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        StandInMicrophone mic = shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        MotivActivity activity = shell.startFromSplash();
        AdvancedSettingsFragment settings = activity.recordFragment.advSettingsFragment;
        assertTrue(until(() -> AppServices.connectedDevice.getMode() == 1));

        // What the preset list leaves behind: the chosen file, flagged as applied. Mode 1 is
        // manual, so limiter, EQ mode and gain are written too.
        File file = new File(app.getFilesDir(), "Podcast");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"sampleRate\":1,\"volume\":12.0,\"limiter\":\"ON\",\"eqMode\":\"EQ_PRESENCE\","
                    + "\"compressorMode\":\"OFF\",\"boostLevel\":\"BOOST_0DB\",\"hpfFrequency\":\"HPF_OFF\","
                    + "\"stereoSwap\":\"OFF\",\"eqGains\":[0,0,0,0,0]}");
        }
        PreferenceHelper.getPreferences(app).edit().putString("Applied Preset", file.getPath())
                .putBoolean("Is Applied Preset", true).commit();
        settings.presetsOpened = true;
        shell.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(until(() -> "00000002".equals(mic.blocks.get(0x31))
                && "00000001".equals(mic.blocks.get(0x1F)) && "12.0".equals(mic.values.get("inputGain"))));
        assertEquals("1", mic.values.get("dspMode"));
    }

    @Test
    public void theGainLabelNamesTheConnectedMicrophone() throws Exception {
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        AdvancedSettingsFragment settings = shell.startFromSplash().recordFragment.advSettingsFragment;
        assertEquals(shell.mic.device.getProductName(), settings.gainFragment.micNameView.getText().toString());
    }

    @Test
    public void theMv88PlusOffersItsFiveModesAndFlatIsModeFive() throws Exception {
        shell.bindServices();
        StandInMicrophone mic = shell.mic = StandInMicrophone.attach(DeviceModels.MV88_PLUS);
        ModeFragment modes = shell.startFromSplash().recordFragment.advSettingsFragment.modeFragment;
        assertTrue(until(() -> modes.ready));
        assertEquals(View.VISIBLE, modes.singButton.getVisibility());
        assertEquals(View.VISIBLE, modes.bandButton.getVisibility());

        modes.flatButton.performClick();
        assertTrue(until(() -> "5".equals(mic.values.get("dspMode"))));
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
