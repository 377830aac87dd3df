/*
 * Checks the null objects that AudioManager hands out when no device is open. The null device
 * reports itself closed with handle 0. It offers only 44100 Hz, refuses other rates and has a
 * 1024-frame buffer. A player and a recorder built on it stay IDLE, and the recorder reports a
 * peak of -127 dB. A built-in device that has been closed then answers the same way.
 */
package com.galrera.motiv.usbaudiolib;

import stubs.media.ShadowDetachFd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ShadowPrimaryOutput stands in for the primary output's rate and frame count, which AudioManager
 * reads through the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class NullAudioTest {
    @Test
    public void withoutAnOpenDeviceTheNullObjectsAnswer() throws Exception {
        // Sets the application context provider and initializes AudioManager before any device is
        // created.
        TestAudio.start();
        AudioDevice none = AudioManager.createNullAudioDevice();
        assertFalse(none.isOpen());
        assertEquals(0, none.getHandle());
        assertArrayEquals(new int[] {44100}, none.getSampleRates());
        // The refused rate leaves the reported rate at 44100.
        assertFalse(none.setSampleRate(48000));
        assertEquals(44100, none.getSampleRate());
        assertEquals(1024, none.getBufferSize());

        AudioPlayer player = AudioManager.createAudioPlayer(none);
        // The path does not exist, and the null player accepts it without throwing. The player
        // then stays IDLE with a duration of 0.
        player.setDataSource("/nowhere.wav");
        player.start();
        assertEquals(AudioPlayer.State.IDLE, player.getState());
        assertEquals(0, player.getDuration());
        AudioRecorder recorder = AudioManager.createAudioRecorder();
        recorder.prepare(none);
        recorder.record();
        assertEquals(AudioRecorder.State.IDLE, recorder.getState());
        assertEquals(-127f, recorder.peakLevel(0), 0f);

        // a closed device answers as the null device
        AudioDevice builtIn = AudioManager.getInstance().createBuiltInAudioDevice();
        assertTrue(builtIn.isOpen());
        assertEquals("Built-in", builtIn.getProductName());
        // After close() the device answers as the null device: empty product name, handle 0, and a
        // refused gain change.
        builtIn.close();
        assertFalse(builtIn.isOpen());
        assertEquals("", builtIn.getProductName());
        assertEquals(0, builtIn.getHandle());
        assertFalse(builtIn.setGain(1));
    }
}
