/*
 * A stateless recorder that does nothing, used until an open device is bound: it reports IDLE,
 * position 0 and a recording time of 0, and its open methods throw no IOException.
 */
package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

class AudioRecorderNull implements AudioRecorder
{
    public static AudioRecorder getInstance()
    {
        return theInstance;
    }

    public void close()
    {
    }

    public State getState()
    {
        return State.IDLE;
    }

    public void open(final String path)
    {
    }

    public void open(Uri uri)
    {
    }

    public void pause()
    {
    }

    public float peakLevel(final int channel)
    {
        // Returns a fixed -127 for every channel, whatever the index.
        return -127f;
    }

    public int position()
    {
        return 0;
    }

    public void prepare(AudioDevice audioDevice)
    {
    }

    public long recTimeMs()
    {
        return 0;
    }

    public void record()
    {
    }

    public void release()
    {
    }

    public void setKbps(final int kbps)
    {
    }

    public void setWakeMode(final int wakeMode)
    {
    }

    private AudioRecorderNull()
    {
    }

    private static final AudioRecorder theInstance = new AudioRecorderNull();
}
