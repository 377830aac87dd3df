package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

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
        // Choreographer frames wait for the clock, so the meter's frame loop (it posts itself) does not spin the idle loop.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shell.controller = Robolectric.buildActivity(MotivActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // With frames waiting for the clock, the audio service's connection comes a little later.
        assertTrue(until(() -> shell.pendingConnection != null));
        shell.connectAudioService();
        MainTabsFragment tabs = shell.controller.get().recordFragment;
        tabs.selectTab(1);
        RecordingFragment record = tabs.playbackFragment;
        RecordingSessionFragment session = tabs.recordFragment;
        assertTrue(until(() -> session.recordPrepared && tabs.isMonitoring()));

        record.recordButton.performClick();
        assertTrue(until(() -> record.recording));
        // MeterPoller's frame loop reads the session each frame; the time follows the recorder.
        assertNotNull(record.frameCallback.frameLoop);
        assertTrue(until(() -> record.elapsedMillis >= 500));

        record.doneText.performClick();
        assertFalse(record.recording);
        File file = new File(MediaStoreUtils.getFilePath(app, session.pendingUri));
        assertTrue(file.length() > 44);
    }

    @Test
    public void aPickedQualityIsAppliedToTheMicAndKeptForIt() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        shell.bindServices();
        shell.mic = StandInMicrophone.attach(DeviceModels.MV7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shell.controller = Robolectric.buildActivity(MotivActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        assertTrue(until(() -> shell.pendingConnection != null));
        shell.connectAudioService();
        MainTabsFragment tabs = shell.controller.get().recordFragment;
        tabs.selectTab(1);
        RecordingFragment record = tabs.playbackFragment;
        assertTrue(until(() -> record.qualityOptions.contains("24-bit/44.1 kHz")));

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

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
