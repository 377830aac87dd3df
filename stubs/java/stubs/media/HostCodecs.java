/*
 * The codec shadow holds native output in a queue that dequeueOutputBuffer drains, and the muxer
 * shadow hands each sample straight to the native library.
 */
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stands in for the host's AAC codecs (audio/mp4a-latm) and MP4 muxer, which Robolectric's
 * MediaCodec and MediaMuxer lack: Robolectric shadows of MediaCodec and MediaMuxer with the members
 * that the app's conversion (FileConversionBase) and waveform decoder (MediaCodecDecoder) call. The
 * work is FFmpeg's, in stubs/native/hostmedia.c: the encoder makes AAC frames of the 16-bit PCM
 * at the bit rate of its format, the decoder 16-bit PCM of AAC frames, and the muxer writes the
 * frames into an MP4 file. Registered for all tests in robolectric.properties.
 */
public final class HostCodecs {
    static {
        System.loadLibrary("hostmedia");
    }

    static native long codecOpen(boolean encoder, int rate, int channels, int bitRate, byte[] config);

    static native byte[] codecConfig(long codec);

    static native int codecSend(long codec, byte[] data, long timeUs);

    static native byte[] codecReceive(long codec, long[] timeUs);

    static native void codecClose(long codec);

    static native long muxOpen(FileDescriptor fd, int rate, int channels, byte[] config);

    static native int muxWrite(long muxer, byte[] data, long timeUs);

    static native int muxClose(long muxer);

    private static byte[] bytes(ByteBuffer buffer, int offset, int size) {
        byte[] b = new byte[size];
        buffer.get(offset, b);
        return b;
    }

    private record Output(byte[] data, long timeUs, int flags) {
    }

    /** An AAC encoder or decoder: its output buffers wait in a queue; input waits while 4 are queued. */
    @Implements(MediaCodec.class)
    public static class Codec {
        private boolean encoder;
        private long codec;
        private int rate, channels;
        private long samples;
        private MediaFormat outputFormat;
        private boolean formatSent;
        private final ByteBuffer input = ByteBuffer.allocate(16384);
        // the encoder's PCM, gathered into frames of 1024 samples
        private ByteBuffer frame;
        private final ArrayDeque<Output> outputs = new ArrayDeque<>();
        private Output current;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) throws IOException {
            if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(name))
                throw new IOException("No codec for " + name);
            this.encoder = encoder;
        }

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ByteBuffer csd = format.getByteBuffer("csd-0");
            codec = codecOpen(encoder, rate, channels, encoder ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0,
                    csd == null ? null : bytes(csd, csd.position(), csd.remaining()));
            if (codec == 0)
                throw new IllegalArgumentException("AAC codec not opened for " + format);
            outputFormat = MediaFormat.createAudioFormat(encoder ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
            if (encoder) {
                outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
                outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(codecConfig(codec)));
            }
            frame = ByteBuffer.allocate(1024 * channels * 2);
        }

        /**
         * Does nothing in this stub; real MediaCodec.start moves the codec into its executing
         * state.
         */
        @Implementation
        protected void start() {
        }

        @Implementation
        protected int dequeueInputBuffer(long timeoutUs) {
            // Ignores timeoutUs and always hands out input index 0, unlike MediaCodec, which has
            // several input buffers and can wait up to the timeout.
            return outputs.size() < 4 ? 0 : MediaCodec.INFO_TRY_AGAIN_LATER;
        }

        @Implementation
        protected ByteBuffer getInputBuffer(int index) {
            return input.clear();
        }

        private void send(byte[] data, long timeUs) {
            codecSend(codec, data, timeUs);
            long[] time = new long[1];
            for (byte[] out; (out = codecReceive(codec, time)) != null; )
                outputs.add(new Output(out, time[0], 0));
        }

        private void sendFrame() {
            // Encoder input goes to the native side with time 0, whatever timeUs the caller
            // queued.
            send(Arrays.copyOf(frame.array(), frame.position()), 0);
            frame.clear();
        }

        @Implementation
        protected void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            byte[] data = bytes(input, offset, size);
            boolean end = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (!encoder) {
                if (size > 0)
                    send(data, timeUs);
            } else {
                samples += size / 2 / channels;
                for (int p = 0; p < size; ) {
                    int n = Math.min(size - p, frame.remaining());
                    frame.put(data, p, n);
                    p += n;
                    if (!frame.hasRemaining())
                        sendFrame();
                }
                if (end && frame.position() > 0)
                    sendFrame();
            }
            if (end) {
                send(null, 0);
                // the encoder's end is the end of its input, which the muxer takes as the last frame's end
                outputs.add(new Output(new byte[0], encoder ? samples * 1000000 / rate : timeUs, flags));
            }
        }

        @Implementation
        protected int dequeueOutputBuffer(BufferInfo info, long timeoutUs) {
            if (outputs.isEmpty())
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (!formatSent) {
                formatSent = true;
                return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }
            current = outputs.poll();
            info.set(0, current.data.length, current.timeUs, current.flags);
            return 0;
        }

        @Implementation
        protected ByteBuffer getOutputBuffer(int index) {
            return ByteBuffer.wrap(current.data).order(ByteOrder.LITTLE_ENDIAN);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            current = null;
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            return outputFormat;
        }

        /**
         * Leaves the native codec open, so only release closes it, unlike MediaCodec, where stop
         * returns the codec to the uninitialized state.
         */
        @Implementation
        protected void stop() {
        }

        @Implementation
        protected void release() {
            if (codec != 0)
                codecClose(codec);
            codec = 0;
        }
    }

    /** An MP4 muxer of one AAC track, written as the frames come, each lasting until the next. */
    @Implements(MediaMuxer.class)
    public static class Muxer {
        private FileDescriptor fd;
        private RandomAccessFile file;
        private MediaFormat format;
        private long muxer;

        // Like the host's, it writes through its own copy of fd, so the caller may close fd at once.
        @Implementation
        protected void __constructor__(FileDescriptor fd, int format) throws IOException, ReflectiveOperationException {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            file = new RandomAccessFile("/proc/self/fd/" + number.getInt(fd), "rw");
            this.fd = file.getFD();
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            // Always returns track 0 and keeps only the last format, unlike MediaMuxer, which
            // gives each added track its own index.
            this.format = format;
            return 0;
        }

        @Implementation
        protected void start() {
            ByteBuffer csd = format.getByteBuffer("csd-0");
            muxer = muxOpen(fd, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                    bytes(csd, csd.position(), csd.remaining()));
            if (muxer == 0)
                throw new IllegalStateException("Failed to start the muxer");
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, BufferInfo info) {
            // The track index and the sample flags are ignored.
            muxWrite(muxer, info.size > 0 ? bytes(data, info.offset, info.size) : null, info.presentationTimeUs);
        }

        @Implementation
        protected void stop() {
            if (muxer == 0)
                throw new IllegalStateException("Can't stop due to wrong state.");
            muxClose(muxer);
            muxer = 0;
        }

        @Implementation
        protected void release() throws IOException {
            if (muxer != 0)
                stop();
            file.close();
        }
    }
}
