/*
 * Wraps an AudioRecorder and forwards each call directly to the wrapped recorder, including the
 * IOException from both open overloads. It keeps no state beyond the public, reassignable delegate
 * reference.
 */
package audio.wrapper;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioRecorder;

import java.io.IOException;

/** Passes every AudioRecorder call on to the wrapped recorder. */
public class AudioRecorderWrapper implements AudioRecorder {
    public AudioRecorder delegate;

    public AudioRecorderWrapper(AudioRecorder delegate) {
        this.delegate = delegate;
    }

    @Override public void close() {
        delegate.close();
    }

    @Override public State getState() {
        return delegate.getState();
    }

    @Override public void open(String preferredFormat) throws IOException {
        // Failures surface as the delegate's IOException; the wrapper neither catches nor wraps
        // them.
        delegate.open(preferredFormat);
    }

    @Override public void open(Uri fileUri) throws IOException {
        delegate.open(fileUri);
    }

    @Override public void pause() {
        delegate.pause();
    }

    @Override public float peakLevel(int channel) {
        // The channel index is passed unchecked; any range rule belongs to the delegate.
        return delegate.peakLevel(channel);
    }

    @Override public int position() {
        return delegate.position();
    }

    @Override public void prepare(AudioDevice device) {
        // The device is handed over as given, so it may be an AudioDeviceWrapper rather than the
        // underlying device.
        delegate.prepare(device);
    }

    @Override public long recTimeMs() {
        return delegate.recTimeMs();
    }

    @Override public void record() {
        delegate.record();
    }

    @Override public void release() {
        delegate.release();
    }

    @Override public void setKbps(int kbps) {
        delegate.setKbps(kbps);
    }

    @Override public void setWakeMode(int wakeMode) {
        delegate.setWakeMode(wakeMode);
    }
}
