/*
 * Writes noise through a WaveFile at 16 and then 24 bits, reads it back, and expects the header
 * fields and every sample to match exactly. The samples are chosen on the bit depth's own grid, so
 * a delta of 0 is achievable.
 */
package com.galrera.motiv.usbaudiolib;

import stubs.media.ShadowDetachFd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
public class WaveFileTest {
    @Test
    public void writtenSamplesReadBack() throws Exception {
        Application app = TestAudio.start();
        for (int bits : new int[] {16, 24}) {
            // 1500 stereo frames of noise that the resolution holds exactly
            float full = 1 << (bits - 1);
            float[] samples = new float[3000];
            // Seeding with the bit depth makes each run produce the same noise.
            Random random = new Random(bits);
            for (int i = 0; i < samples.length; i++)
                samples[i] = (random.nextInt(2 * (int) full) - full) / full;
            File file = new File(app.getFilesDir(), "round" + bits + ".wav");

            AudioFile out = AudioFile.fromPath(file.getPath());
            assertTrue(out instanceof WaveFile);
            // open returns 0 on success, as asserted here.
            assertEquals(0, out.open(44100, bits, 2));
            // Three writes of 1000 floats give 3000 samples, which are 1500 stereo frames.
            for (int i = 0; i < samples.length; i += 1000)
                assertEquals(1000, out.write(samples, i, 1000));
            out.close();

            AudioFile in = AudioFile.fromPath(file.getPath());
            // readAll opens the file itself and grows its buffer while reading; the test closes
            // the file afterwards.
            float[] back = TestAudio.readAll(in);
            assertEquals(44100, in.getSampleRate());
            assertEquals(2, in.getChannels());
            assertEquals(bits, in.getBitsPerSample());
            // Integer division: 1500 * 1000 / 44100 = 34 ms.
            assertEquals(1500 * 1000 / 44100, in.getAudioLengthMs());
            assertArrayEquals(samples, back, 0f);
            in.close();
        }
    }
}
