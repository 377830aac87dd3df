package app.audio2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.usbaudiolib.AudioFile;
import com.galrera.motiv.usbaudiolib.ShadowDetachFd;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.mic.ShadowMicConnection;

/** The recordings tab of the started app: a WAV recording plays to its end, and converts to FLAC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicConnection.class, ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class PlayAndConvertTest {
    private final MotivShellTest shell = new MotivShellTest();
    private FakeMediaStore store;
    private RecordingFragment fragment;

    @Before
    public void setUp() throws Exception {
        store = FakeMediaStore.install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("files_migrated", false).putBoolean("albumart_migrated", false).commit();
        // 0.3 s of a 441 Hz tone, 8 kHz stereo.
        short[] samples = new short[2 * 2400];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 441 / 8000));
        Uri take = store.add("Music/Motiv Recordings", "take.wav", "audio/x-wav", 100, 44 + 2 * samples.length, 300);
        TestAudio.writeWav(store.file(take), 8000, 2, samples);
        shell.bindServices();
        MotivActivity activity = shell.startFromSplash();
        fragment = activity.recordFragment.myRecordingsFragment;
        await(() -> fragment.recordings != null && fragment.recordings.size() == 1);
        activity.recordFragment.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void playsARecordingToItsEnd() throws Exception {
        fragment.playButton.performClick();
        assertTrue(fragment.isPlaying());
        assertTrue(fragment.playButton.isSelected());
        assertEquals(300, fragment.audioPlayer.getDuration());
        await(() -> fragment.audioPlayer.getCurrentPosition() > 0);

        await(() -> fragment.playState == RecordingFragment.PlayState.COMPLETED);
        assertFalse(fragment.audioPlayer.isPlaying());
        assertFalse(fragment.playButton.isSelected());
        assertEquals(0, fragment.seekBar.getProgress());
    }

    @Test
    public void convertsARecordingToFlacWithTheSameAudio() throws Exception {
        RecordingItem wav = fragment.currentRecording();
        new FileMenuListener(fragment, 0, wav).onMenuItemClick(new RoboMenuItem(R.id.action_file_convert_to_flac));
        await(() -> fragment.recordings.size() == 2 && !fragment.conversionRunning);

        RecordingItem flac = fragment.recordings.get(0) == wav ? fragment.recordings.get(1) : fragment.recordings.get(0);
        assertEquals("take.flac", flac.name);
        assertEquals("flac", flac.format);
        byte[] head = java.nio.file.Files.readAllBytes(store.file(flac.uri).toPath());
        assertEquals("fLaC", new String(head, 0, 4, "US-ASCII"));
        AudioFile converted = AudioFile.fromUri(flac.uri);
        AudioFile source = AudioFile.fromUri(wav.uri);
        float[] expected = TestAudio.readAll(source);
        float[] got = TestAudio.readAll(converted);
        assertEquals(8000, converted.getSampleRate());
        assertEquals(2, converted.getChannels());
        source.close();
        converted.close();
        assertArrayEquals(expected, got, 1e-4f);
        assertEquals(2 * 2400, got.length);
    }
}
