/*
 * Decodes audio through AudioFile. The constructor opens the file and sizes one reusable float
 * buffer. Each readSamples call then fills that buffer and converts the floats into a new array of
 * clipped 16-bit values. release closes the file.
 */
package app.audio2;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.IOException;

public class AudioFileDecoder implements AudioDecoder.DecoderSource {

    public AudioFile file;
    public float[] buffer;

    public AudioFileDecoder(Uri uri) throws IOException {
        file = AudioFile.fromUri(uri);
        file.open();
        int channels = file.getChannels();
        // Holds 10 ms of interleaved samples, whole frames. For 2 channels at 48000 Hz that is
        // 10*48000/1000*2 = 960 floats.
        buffer = new float[10 * file.getSampleRate() / 1000 * channels];
    }

    @Override
    public int getSampleRate() {
        return file.getSampleRate();
    }

    @Override
    public int getChannelCount() {
        return file.getChannels();
    }

    @Override
    public void seekTo(int ms) {
        file.seekMs(ms);
    }

    @Override
    public short[] readSamples() {
        // Each call returns at most 10 ms of audio. A count of zero or less means the data ended
        // or the read failed, and the caller gets null.
        int samples = file.read(buffer, 0, buffer.length);
        if (samples <= 0) return null;
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Scales each sample by 32767 and clamps it to the short range, so 1.0 gives 32767 and
            // -1.5 gives -32768 instead of wrapping around.
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * Short.MAX_VALUE));
        }
        return pcm;
    }

    @Override
    public void release() {
        file.close();
    }
}
