package com.galrera.motiv.advsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.core.PermissionChecker;
import app.main.MainTabsFragment;
import app.motiv.callbacks.AudioDeviceManager;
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

    @Test
    public void aPreviewShowsItsModelAndBackReturnsToTheBuiltInMic() throws Exception {
        shell.bindServices();
        MotivActivity activity = shell.startFromSplash();
        MainTabsFragment tabs = activity.recordFragment;
        ((View) tabs.tabLayout.getTabAt(0).view).performClick();
        AdvancedSettingsFragment settings = tabs.advSettingsFragment;
        DemoModeController demo = settings.noDeviceView;
        // No microphone: the Device tab offers the models, the MV88+ in front.
        assertEquals(View.VISIBLE, demo.rootView.getVisibility());
        assertEquals("Vendor MV88+", demo.micNameText.getText().toString());

        demo.previewButton.performClick();
        settings.previewModeDialog.findViewById(R.id.buttonPositive).performClick();
        // The MV88+ as the Device tab shows it: its name by the built-in mic's, its stereo
        // channels and its five modes.
        assertEquals(View.GONE, demo.rootView.getVisibility());
        assertEquals("Built-in mic (Vendor MV88+)", settings.deviceHeaderFragment.micLabel.getText().toString());
        assertEquals(View.VISIBLE, settings.stereoFrame.getVisibility());
        assertEquals(View.VISIBLE, settings.modeFragment.bandButton.getVisibility());

        // The toolbar's back arrow ends the preview; the Record tab has the built-in mic again.
        ArrayList<View> back = new ArrayList<>();
        activity.toolbar.findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertEquals(View.VISIBLE, demo.rootView.getVisibility());
        assertTrue(AudioDeviceManager.INSTANCE.device.isBuiltIn());
        assertEquals(View.GONE, tabs.recordCover.getVisibility());
        ((View) tabs.tabLayout.getTabAt(1).view).performClick();
        assertEquals("Built-in mic", tabs.playbackFragment.deviceFragment.micLabel.getText().toString());
    }

    @Test
    public void aLockedCompressorBarIgnoresADragAndSendsNothing() throws Exception {
        shell.bindServices();
        StandInMicrophone mic = shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        // The microphone reports itself locked; its compressor is off, the bar's first stop.
        mic.values.put("lock", "on");
        AdvancedSettingsFragment settings = shell.startFromSplash().recordFragment.advSettingsFragment;
        CustomSeekBarWithIntervals bar = settings.compressorSeekBar;
        assertTrue(until(() -> bar.locked && bar.isShown()));

        // A drag from the first stop to the far right, TalkBack off.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.intervalPositions.get(0), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        assertEquals(0, bar.selectedIndex);

        // The lock icon's "lock off" goes out after anything the release sent.
        settings.deviceHeaderFragment.lockIcon.performClick();
        assertTrue(until(() -> "off".equals(mic.values.get("lock"))));
        assertEquals("00000000", mic.blocks.get(0x19));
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
