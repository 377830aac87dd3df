/*
 * Wraps a recorder that does nothing until prepare() is given an open device, after which a
 * native-backed recorder is used; every other call is forwarded. prepare() and close() keep
 * AudioManager's device-to-recorder map in step, and the bound device is never left null: it falls
 * back to the null device so isOpen() checks stay valid.
 */
package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import java.io.IOException;

class AudioRecorderDelegate implements AudioRecorder
{
    public AudioRecorderDelegate()
    {
        boundAudioDevice = AudioDeviceNull.getInstance();
        audioRecorder = AudioRecorderNull.getInstance();
    }

    public void close()
    {
        // Unbinding makes AudioManager call release() on this delegate, so the underlying recorder
        // is released before close() runs on it.
        if (boundAudioDevice.isOpen())
            AudioManager.getInstance().onAudioRecorderUnbound(boundAudioDevice, this);
        boundAudioDevice = AudioDeviceNull.getInstance();
        audioRecorder.close();
    }

    public State getState()
    {
        return audioRecorder.getState();
    }

    public void open(final String path) throws IOException
    {
        audioRecorder.open(path);
    }

    public void open(final Uri uri) throws IOException
    {
        audioRecorder.open(uri);
    }

    public void pause()
    {
        audioRecorder.pause();
    }

    public float peakLevel(final int channel)
    {
        return audioRecorder.peakLevel(channel);
    }

    public int position()
    {
        return audioRecorder.position();
    }

    public void prepare(AudioDevice boundAudioDevice)
    {
        if (boundAudioDevice == null || !boundAudioDevice.isOpen()) {
            // A real recorder is closed and released before being replaced; an existing real
            // recorder is reused when the new device is open.
            if (audioRecorder != AudioRecorderNull.getInstance()) {
                audioRecorder.close();
                audioRecorder.release();
            }
            audioRecorder = AudioRecorderNull.getInstance();
        } else if (audioRecorder == AudioRecorderNull.getInstance()) {
            audioRecorder = new AudioRecorderReal();
        }

        if (this.boundAudioDevice.isOpen())
            AudioManager.getInstance().onAudioRecorderUnbound(this.boundAudioDevice, this);
        // Binding displaces and releases any other recorder on that device; a null device is
        // stored as a null map key.
        AudioManager.getInstance().onAudioRecorderBound(boundAudioDevice, this);
        audioRecorder.prepare(boundAudioDevice);
        this.boundAudioDevice = boundAudioDevice != null ? boundAudioDevice : AudioDeviceNull.getInstance();
    }

    public long recTimeMs()
    {
        return audioRecorder.recTimeMs();
    }

    public void record()
    {
        audioRecorder.record();
    }

    public void release()
    {
        audioRecorder.release();
    }

    public void setKbps(final int kbps)
    {
        audioRecorder.setKbps(kbps);
    }

    public void setWakeMode(final int wakeMode)
    {
        audioRecorder.setWakeMode(wakeMode);
    }
    
    private AudioRecorder audioRecorder;
    private AudioDevice boundAudioDevice;
}
