/*
 * A stateless player that does nothing, used when no open device is bound: queries report position
 * 0, duration 0, volume 0, IDLE and not playing, and every command, including start(), returns
 * without effect or exception.
 */
package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

class AudioPlayerNull implements AudioPlayer
{
    /**
     * Delegates detect no-op mode by comparing against this exact instance, and the private
     * constructor keeps it the only one.
     */
    public static AudioPlayer getInstance()
    {
        return theInstance;
    }

    public void addAudioPlugin(final AudioPlugin plugin)
    {
    }

    public void applyVolume(final float volume)
    {
    }

    public int getCurrentPosition()
    {
        return 0;
    }

    public int getDuration()
    {
        return 0;
    }

    public State getState()
    {
        return State.IDLE;
    }

    public float getVolume()
    {
        return 0;
    }

    public boolean isPlaying()
    {
        return false;
    }

    public void pause()
    {
    }

    public void prepare()
    {
    }

    public void release()
    {
    }

    public void reset()
    {
    }

    public void reset(AudioDevice boundAudioDevice)
    {
    }

    public void seekTo(final int msec)
    {
    }

    public void setDataSource(final String path)
    {
    }
    @Override
    public void setDataSource(final Uri uri) {};


    public void setOnCompletionListener(final OnCompletionListener listener)
    {
    }

    public void setVolume(final float volume)
    {
    }

    public void setWakeMode(int wakeMode)
    {

    }

    /**
     * Unlike the real player, this throws no IOException even without a data source.
     */
    public void start()
    {
    }

    public void stop()
    {
    }

    private AudioPlayerNull()
    {
    }

    private static final AudioPlayer theInstance = new AudioPlayerNull();
}
