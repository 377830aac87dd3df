package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;


import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import androidx.recyclerview.widget.RecyclerView;

import app.core.MediaStoreUtils;
import app.core.PermissionChecker;
import app.motiv.callbacks.AudioDeviceManager;
import app.main.MainTabsFragment;
import model.DeviceModels;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * The record job with a stand-in MV7: record from the record tab, the meter polls the session,
 * stop, and the recording's file holds what was written.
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
        tabs.selectTab(1);
        RecordingFragment record = tabs.playbackFragment;
        RecordingSessionFragment session = tabs.recordFragment;
        await(() -> session.recordPrepared && tabs.isMonitoring());

        record.recordButton.performClick();
        await(() -> record.recording);
        // MeterPoller's frame loop reads the session each frame; the time follows the recorder.
        assertNotNull(record.frameCallback.frameLoop);
        await(() -> record.elapsedMillis >= 500);

        record.doneText.performClick();
        assertFalse(record.recording);
        File file = new File(MediaStoreUtils.getFilePath(app, session.pendingUri));
        assertTrue(file.length() > 44);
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
}
