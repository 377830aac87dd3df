package stubs.media;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the host's AAC encoder (audio/mp4a-latm), which Robolectric's MediaCodec lacks
 * (its default codec has 512-byte buffers): input buffers of 16 KiB, the size the app asks with
 * KEY_MAX_INPUT_SIZE. It does not compress: each output buffer is the 16-bit PCM it was given, the
 * first led by a WAV header with the configured rate and channels, so the file that Robolectric's
 * MediaMuxer writes (the output buffers' bytes in turn) is a WAV stream, which MediaReaders and
 * the native readers read. Robolectric drops added codecs after each test, so each test and the
 * start call install().
 */
public final class HostCodecs {
    private static final int INPUT_SIZE = 16384;

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(INPUT_SIZE, INPUT_SIZE + 44, new CodecConfig.Codec() {
            private ByteBuffer header;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // the sizes are left open (0xFFFFFFFF), as in a stream
                header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                        .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                        .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(-1).flip();
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (header != null) {
                    out.put(header);
                    header = null;
                }
                out.put(in);
            }
        }));
    }
}
