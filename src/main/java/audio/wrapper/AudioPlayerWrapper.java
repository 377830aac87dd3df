/*
 * Wraps an AudioPlayer and forwards every call straight to the wrapped player, including the
 * IOException that start may throw. It adds no state or checks of its own. The public delegate
 * field is read on each call, so reassigning it switches all later calls to another player.
 */
package audio.wrapper;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioPlayer;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.io.IOException;

/** Passes every AudioPlayer call on to the wrapped player. */
public class AudioPlayerWrapper implements AudioPlayer {
    /**
     * Left null or set to null, any forwarded call throws NullPointerException.
     */
    public AudioPlayer delegate;

    public AudioPlayerWrapper(AudioPlayer delegate) {
        this.delegate = delegate;
    }

    @Override public void addAudioPlugin(AudioPlugin plugin) {
        delegate.addAudioPlugin(plugin);
    }

    @Override public void applyVolume(float volume) {
        delegate.applyVolume(volume);
    }

    @Override public int getCurrentPosition() {
        return delegate.getCurrentPosition();
    }

    @Override public int getDuration() {
        return delegate.getDuration();
    }

    @Override public State getState() {
        return delegate.getState();
    }

    @Override public float getVolume() {
        return delegate.getVolume();
    }

    @Override public boolean isPlaying() {
        return delegate.isPlaying();
    }

    @Override public void pause() {
        delegate.pause();
    }

    @Override public void prepare() {
        delegate.prepare();
    }

    @Override public void release() {
        delegate.release();
    }

    @Override public void reset() {
        delegate.reset();
    }

    @Override public void reset(AudioDevice device) {
        // The device argument is passed as given, which may itself be an AudioDeviceWrapper.
        delegate.reset(device);
    }

    @Override public void seekTo(int ms) {
        delegate.seekTo(ms);
    }

    @Override public void setDataSource(Uri uri) {
        // Uri and String sources go to the matching delegate overload; nothing is validated here.
        delegate.setDataSource(uri);
    }

    @Override public void setDataSource(String path) {
        delegate.setDataSource(path);
    }

    @Override public void setOnCompletionListener(OnCompletionListener listener) {
        delegate.setOnCompletionListener(listener);
    }

    @Override public void setVolume(float volume) {
        delegate.setVolume(volume);
    }

    @Override public void setWakeMode(int mode) {
        delegate.setWakeMode(mode);
    }

    @Override public void start() throws IOException {
        // An IOException from the wrapped player propagates to the caller uncaught.
        delegate.start();
    }

    @Override public void stop() {
        delegate.stop();
    }
}
