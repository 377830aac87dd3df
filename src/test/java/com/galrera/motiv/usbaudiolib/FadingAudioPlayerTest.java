/*
 * Checks that FadingAudioPlayer turns the wrapped player's playback position into a volume in dB
 * and sends it through applyVolume. The fade-in starts at the start time, and the fade-out ends at
 * the stop time. The wrapped Player records each volume and seek it is given, and the test sets
 * its position to drive the fade. Each expected gain is awaited rather than read at once, because
 * the test only sees the volume once applyVolume has been called. Stopping must stop the inner
 * player and seek back to the start time.
 */
package com.galrera.motiv.usbaudiolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import org.junit.Test;

public class FadingAudioPlayerTest {
    /** The wrapped player: its position is set by the test, its volume calls are recorded. */
    static class Player implements AudioPlayer {
        volatile int position;
        /**
         * NaN until the first applyVolume, so no comparison with an expected gain can pass before
         * a volume has really been applied.
         */
        volatile float applied = Float.NaN;
        /**
         * -1 means no seek has happened yet.
         */
        volatile int seekedTo = -1;
        volatile boolean stopped;

        @Override public void addAudioPlugin(AudioPlugin plugin) {}
        @Override public void applyVolume(float volume) { applied = volume; }
        @Override public int getCurrentPosition() { return position; }
        /**
         * Fixed at 10000 ms; setStopTime clamps to this, so a stop time of 20000 reads back as
         * 10000.
         */
        @Override public int getDuration() { return 10000; }
        @Override public State getState() { return State.PLAYING; }
        @Override public float getVolume() { return 0; }
        /**
         * Reports playing until stop() is called.
         */
        @Override public boolean isPlaying() { return !stopped; }
        @Override public void pause() {}
        @Override public void prepare() {}
        @Override public void release() {}
        @Override public void reset() {}
        @Override public void reset(AudioDevice device) {}
        @Override public void seekTo(int msec) { seekedTo = msec; }
        @Override public void setDataSource(String path) {}
        @Override public void setDataSource(Uri uri) {}
        @Override public void setOnCompletionListener(OnCompletionListener listener) {}
        @Override public void setVolume(float volume) {}
        @Override public void setWakeMode(int wakeMode) {}
        @Override public void start() {}
        @Override public void stop() { stopped = true; }
    }

    @Test
    public void fadesFollowTheLogCurveAndStopReturnsToTheStart() throws Exception {
        Player inner = new Player();
        FadingAudioPlayer player = new FadingAudioPlayer(inner);
        // 20000 is beyond the 10000 ms duration, so the stop time is clamped to it.
        player.setStopTime(20000);
        assertEquals("limited to the duration", 10000, player.getStopTime());
        player.setStartTime(1000);
        player.setFadeInLength(500);
        // The stop time is set again, now inside the duration, so the fade-out runs from 5000 -
        // 1000 = 4000 to 5000.
        player.setStopTime(5000);
        player.setFadeOutLength(1000);

        inner.position = 1000;
        player.start();
        // position -> gain in dB: fade in over 1000..1500, full gain, fade out over 4000..5000
        int[] positions = {1000, 1250, 3000, 4750};
        // At 1000 the fade-in has just begun (-120 dB). At 1250 it is halfway through its 500 ms
        // (-20.56 dB). At 3000 the gain is full (0 dB). At 4750 a quarter of the fade-out remains
        // (-40.57 dB).
        float[] gains = {-120f, -20.56f, 0f, -40.57f};
        for (int i = 0; i < positions.length; i++) {
            float expected = gains[i];
            // Resetting to NaN makes the comparison false, because NaN minus anything is NaN, so
            // await only passes after a fresh volume for this position.
            inner.applied = Float.NaN;
            inner.position = positions[i];
            TestAudio.await(() -> Math.abs(inner.applied - expected) < 0.01f, 1000);
        }
        player.stop();
        assertTrue(inner.stopped);
        // Stopping seeks back to the start time of 1000.
        assertEquals(1000, inner.seekedTo);
    }
}
