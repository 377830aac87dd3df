/*
 * Drives one native player through its handle: the constructor creates it and prepares it on the
 * bound device, setDataSource records a URI while the player is PREPARED, and start() opens that
 * URI as a file descriptor, only from PREPARED, before playing. pause(), stop(), release() and
 * both reset methods drop the wake lock that start() takes when a wake mode is set. release() and
 * reset(AudioDevice) clear the URI, while reset() only closes the native player. The native object
 * itself is deleted only in finalize().
 */
package com.galrera.motiv.usbaudiolib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
    An AudioPlayer object keeps a pointer to the native AudioPlayer object.
    The object has a lifecycle from creation to garbage collection.
*/

class AudioPlayerReal implements AudioPlayer
{
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock()
    {
        // Wake mode 0 disables locking, and a lock already held is not taken twice.
        if (wakeMode == 0 || wakeLock != null)
            return;
        PowerManager pm = (PowerManager) AudioManager.getInstance().getContextProvider().getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(wakeMode, "com.galrera.listening:Playing");
            // Not reference counted, so the single release() in releaseWakeLock frees it fully.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    public AudioPlayerReal(final AudioDevice boundAudioDevice)
    {
        handle = AudioPlayer_new();
        // A failure to register the listener is logged and does not stop construction.
        try {
            AudioPlayer_set_playback_listener(handle, this);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error on setting playback listener", e);
        }

        // Binds the native player to the device's native handle, so the device must be non-null
        // here.
        AudioPlayer_prepare(handle, boundAudioDevice.getHandle());
    }

    public void addAudioPlugin(final AudioPlugin plugin)
    {
        // The list holds a Java reference to each plugin for the player's lifetime; nothing here
        // removes them.
        plugins.add(plugin);
        AudioPlayer_add_plugin(handle, plugin.getHandle());
    }

    public void applyVolume(final float volume)
    {
        AudioPlayer_apply_volume(handle, volume);
    }

    @Override
    public void finalize() throws Throwable
    {
        releaseWakeLock();
        // The native object is deleted only here, when the garbage collector finalizes this
        // player.
        AudioPlayer_delete(handle);
        super.finalize();
    }

    public int getCurrentPosition()
    {
        return AudioPlayer_position(handle);
    }

    public int getDuration()
    {
        return AudioPlayer_length(handle);
    }

    public State getState()
    {
        // Native codes 0 to 3 map to IDLE, PREPARED, PAUSED and PLAYING; any other code reads as
        // IDLE.
        int state = AudioPlayer_state(handle);
        switch (state) {
            case(0):
                return State.IDLE;
            case(1):
                return State.PREPARED;
            case(2):
                return State.PAUSED;
            case(3):
                return State.PLAYING;

            default:
                return State.IDLE;
        }
    }

    public float getVolume()
    {
        return AudioPlayer_get_volume(handle);
    }

    public boolean isPlaying()
    {
        return getState() == AudioPlayer.State.PLAYING;
    }

    public void pause()
    {
        releaseWakeLock();
        AudioPlayer_pause(handle);
    }

    public void playbackStopped()
    {
        // The native player was handed this object as its playback listener in the constructor.
        if (listener != null)
            listener.onCompletion(this);
    }

    public void prepare()
    {
    }

    public void release()
    {
        // Releases the native player and forgets the URI, so start() throws until a new data
        // source is set.
        releaseWakeLock();
        AudioPlayer_release(handle);
        uri = null;
    }

    public void reset()
    {
        releaseWakeLock();
        // Closes the native player but keeps the URI.
        AudioPlayer_close(handle);
    }

    public void reset(AudioDevice boundAudioDevice)
    {
        // Acts like release() followed by binding the native player to the new device.
        releaseWakeLock();
        AudioPlayer_release(handle);
        uri = null;
        AudioPlayer_prepare(handle, boundAudioDevice.getHandle());
    }

    public void seekTo(final int msec)
    {
        AudioPlayer_seek(handle, msec);
    }

    public void setDataSource(final String path)
    {
        if (path == null)
            throw new IllegalArgumentException();

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("file").path("//" + path);

        setDataSource(builder.build());
    }
    public void setDataSource(final Uri uri) {
        if (uri == null)
            throw new IllegalArgumentException();

        // The URI is only stored here and the file is opened in start(); only a PREPARED player
        // accepts a new source.
        if (getState() != State.PREPARED)
            throw new IllegalStateException();

        this.uri = uri;
    }

    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        this.listener = listener;
    }

    public void setVolume(final float volume)
    {
        AudioPlayer_set_volume(handle, volume);
    }

    public void setWakeMode(final int wakeMode)
    {
        this.wakeMode = wakeMode;
    }

    public void start() throws IOException
    {
        // Throws when no source is set, for example right after release().
        if (uri == null)
            throw new IllegalStateException();

        // The file is opened only from PREPARED, so resuming from PAUSED plays on without
        // reopening.
        if (getState() == State.PREPARED)
            if (openFile() != 0)
                throw new IOException("Could not open uri " + uri);

        acquireWakeLock();
        AudioPlayer_play(handle);
    }

    public void stop()
    {
        // pause() also drops the wake lock, and seeking to 0 makes the next start() play from the
        // beginning.
        pause();
        AudioPlayer_seek(handle, 0);
    }
    /**
     * Returns the native open result, or -1 when no descriptor or file extension was obtained or
     * the lookup threw.
     */
    private int openFile()
    {
        Objects.toString(uri);
        ParcelFileDescriptor pfd = null;
        try {
            pfd = AudioFile.getParcelFileDescriptor(uri, "r");
            String ext = AudioFile.getExtension(uri);
            if (pfd != null && !ext.isEmpty())
                return AudioPlayer_openFd(handle, ext, pfd.detachFd());
        } catch (FileNotFoundException | NullPointerException e) {
        }
        // On any failure, the descriptor, if one was obtained, is closed here.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
            }
        }
        return -1;
    }
    private void releaseWakeLock()
    {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private native void AudioPlayer_add_plugin(long l, long a);

    private native void AudioPlayer_apply_volume(long l, float v);

    private native int AudioPlayer_close(long l);

    private native void AudioPlayer_delete(long l);

    private native float AudioPlayer_get_volume(long l);

    private native int AudioPlayer_length(long l);

    private native long AudioPlayer_new();

    private native int AudioPlayer_open(long l, String path);

    private native int AudioPlayer_openFd(long l, String ext, int fd);

    private native int AudioPlayer_pause(long l);

    private native int AudioPlayer_play(long l);

    private native int AudioPlayer_position(long l);

    private native int AudioPlayer_prepare(long l, long d);

    private native int AudioPlayer_release(long l);

    private native int AudioPlayer_seek(long l, int msec);

    private native void AudioPlayer_set_playback_listener(long l, Object lis);

    private native void AudioPlayer_set_volume(long l, float v);

    private native int AudioPlayer_state(long l);

    static {
        AudioManager.loadLibrary();
    }

    private List<AudioPlugin> plugins = new ArrayList<>();
    private long handle;
    private OnCompletionListener listener;
    private Uri uri;
    private PowerManager.WakeLock wakeLock;
    private int wakeMode;
}
