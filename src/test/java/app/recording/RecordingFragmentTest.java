package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galrera.motiv.MotivShellTest.await;
import static com.galrera.motiv.MotivShellTest.saveTake;
import static com.galrera.motiv.MotivShellTest.startTake;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.TreeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaStoreUtils;
import app.core.PermissionChecker;
import app.motiv.callbacks.AudioDeviceManager;
import app.main.MainTabsFragment;
import app.oblanex.MarkerProcessor;
import model.DeviceModels;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * The record job with a stand-in MV7: record from the record tab, the meter polls the session,
 * stop, and the recording's file holds what was written; gain and mode changed during a take,
 * markers added during one, the quality picked, and a headset's microphone shown as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicConnection.class, stubs.media.ShadowDetachFd.class})
public class RecordingFragmentTest {
    // The app's start as MotivShellTest drives it: services bound, splash, then the tabs.
    private final MotivShellTest shell = new MotivShellTest();

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    public void recordMeterStopAndTheFileIsWritten() throws Exception {
        MotivApplication app = shell.app;
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        RecordingFragment record = startTake(tabs);
        await(() -> record.recording);
        // MeterPoller's frame loop reads the session each frame; the time follows the recorder.
        assertNotNull(record.frameCallback.frameLoop);
        await(() -> record.elapsedMillis >= 500);

        record.doneText.performClick();
        assertFalse(record.recording);
        File file = new File(MediaStoreUtils.getFilePath(app, tabs.recordFragment.pendingUri));
        assertTrue(file.length() > 44);
    }

    @Test
    public void twoTapsOnRecordBeforeTheRecorderIsReadyStartOneTakeAndNoMore() throws Exception {
        shadowOf(shell.app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        tabs.selectTab(1);
        await(tabs::isMonitoring);
        // The start's retries may have a prepare thread still running; let it end first.
        Thread.sleep(300);
        // My Recordings lets the recorder go; back on the Record tab it is prepared again later.
        tabs.selectTab(2);
        tabs.selectTab(1);
        assertFalse(tabs.isMonitoring());
        RecordingFragment record = tabs.playbackFragment;
        record.recordButton.performClick();
        record.recordButton.performClick();
        await(() -> record.recording);

        saveTake(tabs, "One");
        // The recorder is ready again after the save, and no second take starts by itself.
        tabs.selectTab(1);
        await(tabs::isMonitoring);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(record.recording);
    }

    @Test
    public void aPickedQualityIsAppliedToTheMicAndKeptForIt() throws Exception {
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        tabs.selectTab(1);
        RecordingFragment record = tabs.playbackFragment;
        await(() -> record.qualityOptions.contains("24-bit/44.1 kHz"));

        record.qualityTypeRow.performClick();
        RecyclerView rows = record.bottomRecycler;
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        int pick = record.qualityOptions.indexOf("24-bit/44.1 kHz");
        rows.findViewHolderForAdapterPosition(pick).itemView.findViewById(com.galrera.motiv.R.id.bottom_row).performClick();
        AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
        assertEquals("24-bit/44.1 kHz", record.qualityText.getText().toString());
        assertEquals(24, manager.device.getInputEncoding());
        assertEquals(44100, manager.device.getSampleRate());
        assertEquals("24/44100", manager.prefs.getString(manager.deviceKey(manager.device), null));
    }

    @Test
    public void aHeadsetWithAMicIsShownAsTheExternalMicUntilUnplugged() throws Exception {
        shell.bindServices();
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        tabs.selectTab(1);
        TextView label = tabs.playbackFragment.deviceFragment.micLabel;
        String builtIn = shell.app.getString(R.string.txt_builtin_mic_label);
        await(() -> builtIn.equals(label.getText().toString()));

        // Headphones without a microphone change nothing.
        shell.app.sendBroadcast(headsetPlug(1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(builtIn, label.getText().toString());

        shell.app.sendBroadcast(headsetPlug(1, 1));
        await(() -> shell.app.getString(R.string.txt_external_mic_label).equals(label.getText().toString()));
        shell.app.sendBroadcast(headsetPlug(0, 1));
        await(() -> builtIn.equals(label.getText().toString()));
    }

    // As the system sends it when a wired headset is plugged in or out.
    private static Intent headsetPlug(int state, int microphone) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Headset")
                .putExtra("microphone", microphone);
    }

    @Test
    public void gainAndModeChangedDuringATakeReachTheMicAndTheTakeIsSaved() throws Exception {
        MotivApplication app = shell.app;
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        StandInMicrophone mic = shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        RecordingFragment record = startTake(tabs);
        await(() -> record.recording);

        // The gain slider tapped at its right end.
        SeekBar slider = record.gainFragment.seekBar;
        long now = SystemClock.uptimeMillis();
        float x = slider.getWidth() - slider.getPaddingRight(), y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        await(() -> "36.0".equals(mic.values.get("inputGain")));

        // On the Device tab, the auto level tab picks an auto level mode.
        tabs.selectTab(0);
        AdvancedSettingsFragment device = tabs.advSettingsFragment;
        ((View) device.modeTabs.getTabAt(0).view).performClick();
        await(() -> "2".equals(mic.values.get("dspMode")));

        tabs.selectTab(1);
        assertTrue(record.recording);
        record.doneText.performClick();
        File file = new File(MediaStoreUtils.getFilePath(app, tabs.recordFragment.pendingUri));
        assertTrue(file.length() > 44);
    }

    @Test
    public void twoMarkersAddedDuringATakeAreKeptWithTheSavedTake() throws Exception {
        shadowOf(shell.app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        RecordingFragment record = startTake(tabs);
        await(() -> record.elapsedMillis >= 500 && record.addMarkerButton.isEnabled());
        record.addMarkerButton.performClick();
        // The button comes back a second after a marker.
        await(() -> record.addMarkerButton.isEnabled());
        record.addMarkerButton.performClick();

        saveTake(tabs, "Marked");
        // Read back as the editor reads a take's markers: positions as keys, labels as values.
        File stored = new File(new MarkerProcessor().markersDir + "Marked.wav.xml");
        await(stored::exists);
        Properties markers = new Properties();
        try (FileInputStream in = new FileInputStream(stored)) {
            markers.loadFromXML(in);
        }
        assertEquals("[Marker 1, Marker 2]", new TreeSet<>(markers.values()).toString());
    }
}
