package com.galrera.motiv.usbaudiolib;

import stubs.media.ShadowDetachFd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class AudioPlayerRealTest {
    @Test
    public void playsToTheEndAndTellsTheListener() throws Exception {
        Application app = TestAudio.start();
        File file = new File(app.getFilesDir(), "clip.wav");
        TestAudio.writeWav(file, 8000, 1, new short[2400]);
        AudioDevice device = AudioManager.getInstance().createBuiltInAudioDevice();
        AudioPlayer player = AudioManager.createAudioPlayer(device);
        assertEquals(AudioPlayer.State.PREPARED, player.getState());
        CountDownLatch completed = new CountDownLatch(1);
        player.setOnCompletionListener(p -> completed.countDown());

        player.setDataSource(file.getPath());
        long started = System.currentTimeMillis();
        player.start();
        assertEquals(AudioPlayer.State.PLAYING, player.getState());
        assertEquals(300, player.getDuration());
        Thread.sleep(100);
        int position = player.getCurrentPosition();
        assertTrue("position " + position, position > 0 && position < 300);

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertTrue(System.currentTimeMillis() - started >= 250);
        assertEquals(AudioPlayer.State.PAUSED, player.getState());
        assertFalse(player.isPlaying());
        assertEquals(300, player.getCurrentPosition());

        // closing the device stops the player bound to it
        device.close();
        assertEquals(AudioPlayer.State.IDLE, player.getState());
    }
}
