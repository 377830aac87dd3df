/*
 * Wraps a player so callers keep one object while the implementation behind it is swapped: a
 * native-backed player when the bound device is open, otherwise the shared no-op player. Each
 * playback call is forwarded unchanged, and the constructor and reset(AudioDevice) report the
 * binding to AudioManager, which releases any other player already on that device.
 */
package com.galrera.motiv.usbaudiolib;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.IOException;

class AudioPlayerDelegate implements AudioPlayer
{
    public AudioPlayerDelegate(AudioDevice boundAudioDevice)
    {
        // A null or closed device gets the no-op player, and the binding is still registered, with
        // null as a valid map key.
        if (boundAudioDevice != null && boundAudioDevice.isOpen()) {
            delegate = new AudioPlayerReal(boundAudioDevice);
        } else {
            delegate = AudioPlayerNull.getInstance();
        }
        AudioManager.getInstance().onAudioPlayerBound(boundAudioDevice, this);
        this.boundAudioDevice = boundAudioDevice;
    }

    public void addAudioPlugin(final AudioPlugin plugin)
    {
        delegate.addAudioPlugin(plugin);
    }

    public void applyVolume(final float volume)
    {
        delegate.applyVolume(volume);
    }

    public int getCurrentPosition()
    {
        return delegate.getCurrentPosition();
    }

    public int getDuration()
    {
        return delegate.getDuration();
    }

    public State getState()
    {
        return delegate.getState();
    }

    public float getVolume()
    {
        return delegate.getVolume();
    }

    public boolean isPlaying()
    {
        return delegate.isPlaying();
    }

    public void pause()
    {
        delegate.pause();
    }

    public void prepare()
    {
        delegate.prepare();
    }

    public void release()
    {
        delegate.release();
    }

    public void reset()
    {
        delegate.reset();
    }

    public void reset(AudioDevice boundAudioDevice)
    {
        // Unlike the constructor, this needs a non-null device, because isOpen() is called on it
        // first.
        if (boundAudioDevice.isOpen()) {
            // An existing real player is kept, and the reset at the end prepares it on the new
            // device.
            if (delegate == AudioPlayerNull.getInstance())
                delegate = new AudioPlayerReal(boundAudioDevice);
        } else {
            // The real player is released before being dropped; the shared no-op instance needs no
            // release.
            if (delegate != AudioPlayerNull.getInstance())
                delegate.release();
            delegate = AudioPlayerNull.getInstance();
        }
        // Unbinding makes AudioManager call release() on this delegate, so the current player is
        // released before the final delegate.reset prepares it on the new device.
        if (this.boundAudioDevice != null && this.boundAudioDevice.isOpen() )
            AudioManager.getInstance().onAudioPlayerUnbound(this.boundAudioDevice, this);
        AudioManager.getInstance().onAudioPlayerBound(boundAudioDevice, this);
        this.boundAudioDevice = boundAudioDevice;
        delegate.reset(boundAudioDevice);
    }

    public void seekTo(final int msec)
    {
        delegate.seekTo(msec);
    }

    public void setDataSource(final String path)
    {
        delegate.setDataSource(path);
    }
    public void setDataSource(final Uri uri) {delegate.setDataSource(uri);}

    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        delegate.setOnCompletionListener(listener);
    }

    public void setVolume(final float volume)
    {
        delegate.setVolume(volume);
    }

    public void setWakeMode(final int wakeMode)
    {
        delegate.setWakeMode(wakeMode);
    }

    public void start() throws IOException
    {
        delegate.start();
    }

    public void stop()
    {
        delegate.stop();
    }

    private AudioPlayer delegate;
    private AudioDevice boundAudioDevice;
}
