/*
 * Drives the started app to its recordings tab with one short generated WAV, then checks playback,
 * the audio service's foreground notification, and conversion to FLAC and to AAC. setUp grants
 * permissions, binds services and writes both migration flags. It then writes the tone into the
 * recording folder, scans it in, starts from the splash screen and waits until the list holds
 * exactly that take. Each test acts through the fragment's buttons or a FileMenuListener, and
 * waits with await for background work to settle. tearDown hands cleanup to the shell.
 */
package app.audio2;

import static org.junit.Assert.*;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaScannerConnection;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioFile;
import stubs.media.ShadowDetachFd;
import com.galrera.motiv.usbaudiolib.ShadowPrimaryOutput;
import com.galrera.motiv.usbaudiolib.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowService;

import java.io.File;

import app.core.MediaStoreUtils;
import app.core.PermissionChecker;
import app.main.MainTabsFragment;
import audio.wrapper.AudioServiceHolder;
import stubs.mic.ShadowMicConnection;

/**
 * The recordings tab of the started app: a WAV recording plays to its end, and converts to FLAC
 * and to AAC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicConnection.class, ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class PlayAndConvertTest {
    // Starts the app and binds its services; setUp and tearDown both go through it.
    private final MotivShellTest shell = new MotivShellTest();
    private RecordingFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Granted as the start asks, so the Record tab can record too.
        shadowOf(shell.app).grantPermissions(PermissionChecker.mediaPermissions);
        shell.bindServices();
        // files_migrated false means the move of old files counts as done, as openLibrary in the
        // library tests shows, so the start lists the take where it was written.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("files_migrated", false).putBoolean("albumart_migrated", false).commit();
        // 0.3 s of a 441 Hz tone, 8 kHz stereo.
        short[] samples = new short[2 * 2400];
        // i / 2 is integer division, so both channels of a frame get the same value. For example,
        // i = 2 and i = 3 both use sample index 1. The 4800 shorts make 2400 stereo frames, which
        // is 0.3 s at 8000 Hz.
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 441 / 8000));
        File take = new File(MediaStoreUtils.getRecordingDir(shell.app), "take.wav");
        TestAudio.writeWav(take, 8000, 2, samples);
        // Gives the file a MediaStore row, which is what the fragment's query loads.
        MediaScannerConnection.scanFile(shell.app, new String[]{take.getPath()}, null, null);
        MotivActivity activity = shell.startFromSplash();
        fragment = activity.recordFragment.myRecordingsFragment;
        // The list loads in the background; it must hold exactly the one take before the tab is
        // opened.
        await(() -> fragment.recordings != null && fragment.recordings.size() == 1);
        // Tab 2 is My Recordings; idling the main looper runs the work the selection posts.
        activity.recordFragment.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    public void playsARecordingToItsEnd() throws Exception {
        fragment.playButton.performClick();
        assertTrue(fragment.isPlaying());
        assertTrue(fragment.playButton.isSelected());
        // 2400 frames at 8000 Hz give 300 ms.
        assertEquals(300, fragment.audioPlayer.getDuration());
        await(() -> fragment.audioPlayer.getCurrentPosition() > 0);

        // On completion the player stops, the button is deselected and the seek bar rewinds to 0.
        await(() -> fragment.playState == RecordingFragment.PlayState.COMPLETED);
        assertFalse(fragment.audioPlayer.isPlaying());
        assertFalse(fragment.playButton.isSelected());
        assertEquals(0, fragment.seekBar.getProgress());
    }

    // The channel and title of the notification that keeps the audio service in the foreground,
    // or null when it is not in the foreground.
    private static String foreground() {
        ShadowService service = shadowOf(AudioServiceHolder.audioService);
        Notification note = service.getLastForegroundNotification();
        // A stopped foreground state and a missing notification both count as not in the
        // foreground.
        return service.isForegroundStopped() || note == null ? null
                : note.getChannelId() + ": " + note.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void theServiceIsInTheForegroundWhileATakeIsRecordedOrPlays() throws Exception {
        MainTabsFragment tabs = ((MotivActivity) fragment.getActivity()).recordFragment;
        // The take starts in the background, so the test waits for the recording flag before
        // checking the notification.
        app.recording.RecordingFragment record = MotivShellTest.startTake(tabs);
        await(() -> record.recording);
        // The expected text is the channel id, then ": ", then the title.
        assertEquals("Recording: Recording", foreground());
        // Finishing the take must take the service out of the foreground.
        record.doneText.performClick();
        assertNull(foreground());

        tabs.selectTab(2);
        fragment.playButton.performClick();
        // While a recording plays, the notification's title is the recording's name.
        assertEquals("Playback: " + fragment.currentRecording().name, foreground());
        await(() -> fragment.playState == RecordingFragment.PlayState.COMPLETED);
        assertNull(foreground());
    }

    @Test
    public void convertsARecordingToFlacWithTheSameAudio() throws Exception {
        RecordingItem wav = fragment.currentRecording();
        // Calls the menu listener directly with the FLAC item, so no popup menu is shown.
        new FileMenuListener(fragment, 0, wav).onMenuItemClick(new RoboMenuItem(R.id.action_file_convert_to_flac));
        // The conversion adds a second entry in the background; the test waits for both that entry
        // and the running flag to clear.
        await(() -> fragment.recordings.size() == 2 && !fragment.conversionRunning);

        // The order of the two entries is not fixed, so the test takes whichever one is not the
        // source.
        RecordingItem flac = fragment.recordings.get(0) == wav ? fragment.recordings.get(1) : fragment.recordings.get(0);
        assertEquals("take.flac", flac.name);
        assertEquals("flac", flac.format);
        File file = new File(MediaStoreUtils.getFilePath(fragment.context, flac.uri));
        byte[] head = java.nio.file.Files.readAllBytes(file.toPath());
        // A FLAC stream starts with the ASCII marker fLaC.
        assertEquals("fLaC", new String(head, 0, 4, "US-ASCII"));
        AudioFile converted = AudioFile.fromUri(flac.uri);
        AudioFile source = AudioFile.fromUri(wav.uri);
        float[] expected = TestAudio.readAll(source);
        float[] got = TestAudio.readAll(converted);
        assertEquals(8000, converted.getSampleRate());
        assertEquals(2, converted.getChannels());
        source.close();
        converted.close();
        // FLAC is lossless, so the decoded samples must match the WAV within rounding. Their
        // count, 4800, is 2400 stereo frames.
        assertArrayEquals(expected, got, 1e-4f);
        assertEquals(2 * 2400, got.length);
    }

    @Test
    public void convertsARecordingToAac() throws Exception {
        // Choosing AAC only opens formatMenu; the conversion runs once its action_format_128 item
        // is picked.
        new FileMenuListener(fragment, R.id.btn_player_options, fragment.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_convert_to_aac));
        fragment.formatMenu.getMenu().performIdentifierAction(R.id.action_format_128, 0);
        await(() -> fragment.recordings.size() == 2 && !fragment.conversionRunning);

        // The progress dialog is dropped once the conversion ends.
        assertNull(fragment.progressDialog);
        RecordingItem aac = fragment.recordings.get(0).name.equals("take.m4a") ? fragment.recordings.get(0) : fragment.recordings.get(1);
        assertEquals("take.m4a", aac.name);
        // The converted file keeps the source's 300 ms length.
        assertEquals(300, MediaStoreUtils.getDuration(fragment.context, aac.uri));
        // an MP4 file with an AAC track
        String file = new String(java.nio.file.Files.readAllBytes(new File(MediaStoreUtils.getFilePath(fragment.context, aac.uri)).toPath()), "ISO-8859-1");
        assertEquals("ftyp", file.substring(4, 8));
        assertTrue(file.contains("mp4a"));
    }
}
