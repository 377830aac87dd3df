/*
 * Chooses a decoding backend for a URI by its file extension and exposes it through one interface,
 * so callers seek and read 16-bit samples the same way with either backend.
 */
package app.audio2;

import android.net.Uri;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.IOException;

public class AudioDecoder {

    public DecoderSource source;

    public AudioDecoder(Uri uri) throws IOException {
        String extension = AudioFile.getExtension(uri);
        // The checks ignore case, so "WAV" or "Flac" also take the AudioFile path. Any other
        // extension, or a null one, goes to MediaCodec.
        boolean openWithAudioFile = "wav".equalsIgnoreCase(extension) ||
                "flac".equalsIgnoreCase(extension) ||
                "ogg".equalsIgnoreCase(extension) ||
                "oga".equalsIgnoreCase(extension) ||
                "ogx".equalsIgnoreCase(extension);
        if (openWithAudioFile) {
            source = new AudioFileDecoder(uri);
        } else {
            source = new MediaCodecDecoder(uri);
        }
    }

    /**
     * Both implementations return null from readSamples when no more samples come, and seekTo
     * takes milliseconds.
     */
    public interface DecoderSource {
        int getSampleRate();

        int getChannelCount();

        void seekTo(int ms);

        short[] readSamples();

        void release();
    }
}
