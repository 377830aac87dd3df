package com.galrera.motiv.usbaudiolib;

import stubs.media.ShadowDetachFd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class AudioRecorderRealTest {
    @Test
    public void recordingHoldsTheDeviceInput() throws Exception {
        Application app = TestAudio.start();
        String inputPath = System.getenv("MOTIV_INPUT_WAV");
        assertNotNull("the build names the built-in device's input in MOTIV_INPUT_WAV", inputPath);
        // 300 ms of 16-bit noise at the built-in device's default rate
        short[] input = new short[14400];
        Random random = new Random(5);
        for (int i = 0; i < input.length; i++)
            input[i] = (short) (random.nextInt(60001) - 30000);
        TestAudio.writeWav(new File(inputPath), 48000, 1, input);

        for (String ext : new String[] {"wav", "flac"}) {
            // a new device takes its input from the start of the file
            AudioDevice device = AudioManager.getInstance().createBuiltInAudioDevice();
            AudioRecorderReal recorder = new AudioRecorderReal();
            recorder.prepare(device);
            assertEquals(AudioRecorder.State.MONITORING, recorder.getState());
            File file = new File(app.getFilesDir(), "take." + ext);
            recorder.open(file.getPath());
            recorder.record();
            assertEquals(AudioRecorder.State.RECORDING, recorder.getState());
            TestAudio.await(() -> recorder.position() >= 400, 5000);
            recorder.pause();
            assertEquals(AudioRecorder.State.PAUSED, recorder.getState());
            recorder.close();
            recorder.release();
            device.close();

            AudioFile take = AudioFile.fromPath(file.getPath());
            float[] got = TestAudio.readAll(take);
            assertEquals(48000, take.getSampleRate());
            assertEquals(1, take.getChannels());
            assertEquals(16, take.getBitsPerSample());
            take.close();
            // monitoring ran a little before record(), so the take starts somewhere in the input
            int start = find(input, got);
            assertTrue(ext + ": the take holds the input", start >= 0);
            for (int i = 0; i < got.length; i++) {
                float expected = start + i < input.length ? input[start + i] / 32768f : 0f;
                assertEquals(ext + " sample " + i, expected, got[i], 0f);
            }
        }
        // the start writes its tone there again
        new File(inputPath).delete();
    }

    private static int find(short[] input, float[] take) {
        search:
        for (int start = 0; start + 64 <= input.length && take.length >= 64; start++) {
            for (int i = 0; i < 64; i++)
                if (input[start + i] / 32768f != take[i])
                    continue search;
            return start;
        }
        return -1;
    }
}
