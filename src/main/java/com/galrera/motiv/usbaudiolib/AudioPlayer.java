package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.IOException;

/**
 * Plays one file on the device it is bound to. Times are in milliseconds, volumes in dB.
 */
public interface AudioPlayer {
    enum State {
        IDLE,
        PREPARED,
        PAUSED,
        PLAYING
    }

    /**
     * Told when playback has reached the end of the file.
     */
    interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    void addAudioPlugin(AudioPlugin plugin);

    void applyVolume(float volume);

    int getCurrentPosition();

    int getDuration();

    State getState();

    float getVolume();

    boolean isPlaying();

    void pause();

    void prepare();

    void release();

    void reset();

    void reset(AudioDevice boundAudioDevice);

    void seekTo(int msec);

    void setDataSource(String path);

    void setDataSource(Uri uri);

    void setOnCompletionListener(OnCompletionListener listener);

    void setVolume(float volume);

    void setWakeMode(int wakeMode);

    void start() throws IOException;

    void stop();
}
