/*
 * Checks that the built-in audio device follows the sample rate and frames-per-buffer the platform
 * reports through a shadow, falling back where the platform reports 0. It also checks that the
 * device always offers the same eight sample rates. The buffer size is measured indirectly: a
 * one-second, 1000 Hz file is played and the common divisor of the player's positions is taken.
 * Each case releases and reinitializes the singleton manager so that it reads the shadowed values
 * afresh.
 */
package com.galrera.motiv.usbaudiolib;

import stubs.media.ShadowDetachFd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class AudioManagerTest {
    // Resets the shadow's static values to 0 and releases the manager, so that no other test sees
    // this test's platform settings or a live manager.
    @After
    public void platformDefaults() {
        ShadowPrimaryOutput.sampleRate = ShadowPrimaryOutput.framesPerBuffer = 0;
        AudioManager.release();
    }

    @Test
    public void builtInDeviceTakesThePlatformsRatesAndClampedBuffer() throws Exception {
        Application app = TestAudio.start();
        // at 1000 Hz a frame is a millisecond, so a player's position moves one buffer a step
        File file = new File(app.getFilesDir(), "second.wav");
        // One second of silence at 1000 Hz mono, so each frame is a millisecond and positions
        // count frames directly.
        TestAudio.writeWav(file, 1000, 1, new short[1000]);
        // platform rate, frames per buffer -> device rate, buffer
        int[][] cases = {{44100, 480, 44100, 256}, {0, 32, 48000, 64}, {0, 0, 48000, 256}};
        for (int[] c : cases) {
            ShadowPrimaryOutput.sampleRate = c[0];
            ShadowPrimaryOutput.framesPerBuffer = c[1];
            // Releasing first makes initialize build a new manager that reads the values just set.
            AudioManager.release();
            AudioManager.initialize();
            AudioDevice device = AudioManager.getInstance().createBuiltInAudioDevice();
            assertArrayEquals(new int[] {44100, 48000, 88200, 96000, 132300, 144000, 176400, 192000},
                    device.getSampleRates());
            assertEquals(c[2], device.getSampleRate());

            AudioPlayer player = AudioManager.createAudioPlayer(device);
            player.setDataSource(file.getPath());
            player.start();
            BigInteger step = BigInteger.ZERO;
            // Positions are polled every 3 ms while playing, and their greatest common divisor is
            // the step between them. For example, 256, 512 and 768 give 256, and gcd(0, x) is x,
            // so a starting 0 does not matter. Positions of 1000 or more are skipped because the
            // end of the file need not fall on a whole buffer.
            while (player.isPlaying()) {
                int position = player.getCurrentPosition();
                if (position < 1000)
                    step = step.gcd(BigInteger.valueOf(position));
                Thread.sleep(3);
            }
            assertEquals("buffer for " + c[1], c[3], step.intValue());
            // Closed after each case, so the next case starts with no device open.
            device.close();
            assertFalse(device.isOpen());
        }
    }
}
