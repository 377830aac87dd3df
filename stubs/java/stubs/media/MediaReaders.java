package stubs.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the host's media readers, android.media.MediaMetadataRetriever and MediaExtractor
 * (Robolectric's report no duration): both read the duration, sample rate and channel count from
 * the file's header: WAV (fmt and data chunks), FLAC (STREAMINFO) and MP4/m4a (mvhd, mdhd and the
 * AAC config in esds). Every setDataSource form (path, FileDescriptor, Context and Uri) ends in
 * the FileDescriptor form shadowed here. The extractor serves the AAC samples of an m4a, read by
 * FFmpeg (stubs/native/hostmedia.c), with the config in the format's csd-0 for the decoder
 * (HostCodecs); a WAV or FLAC ends at once. Registered for all tests in robolectric.properties.
 */
public final class MediaReaders {
    static {
        System.loadLibrary("hostmedia");
    }

    static native long readerOpen(FileDescriptor fd);

    static native byte[] readerRead(long reader, long[] timeUs);

    static native void readerSeek(long reader, long timeUs);

    static native void readerClose(long reader);

    /** The file's one audio track (mime, rate, channels, duration in µs), or null. */
    static MediaFormat read(FileDescriptor fd, long offset, long length) {
        try {
            FileChannel c = new FileInputStream(fd).getChannel();
            long end = Math.min(length, c.size() - offset);
            ByteBuffer h = at(c, offset, 40);
            String magic = text(h, 0);
            if (magic.equals("RIFF")) {
                int channels = 0, rate = 0, byteRate = 0;
                for (long p = 12; p + 8 <= end; ) {
                    ByteBuffer chunk = at(c, offset + p, 24).order(ByteOrder.LITTLE_ENDIAN);
                    long size = chunk.getInt(4) & 0xFFFFFFFFL;
                    if (text(chunk, 0).equals("fmt ")) {
                        channels = chunk.getShort(10);
                        rate = chunk.getInt(12);
                        byteRate = chunk.getInt(16);
                    } else if (text(chunk, 0).equals("data") && byteRate > 0) {
                        // a size past the end (a stream's 0xFFFFFFFF) counts to the end of the file
                        long bytes = Math.min(size, end - p - 8);
                        return format(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels, bytes * 1000000 / byteRate);
                    }
                    p += 8 + size + (size & 1);
                }
            } else if (magic.equals("fLaC")) {
                long info = h.getLong(18);
                int rate = (int) (info >>> 44);
                return format(MediaFormat.MIMETYPE_AUDIO_FLAC, rate, (int) (info >>> 41 & 7) + 1,
                        (info & 0xFFFFFFFFFL) * 1000000 / rate);
            } else if (text(h, 4).equals("ftyp")) {
                long[] moov = box(c, offset, offset + end, "moov"), mdia = box(c, moov, "trak", "mdia");
                ByteBuffer mvhd = at(c, box(c, moov, "mvhd")[0], 32), mdhd = at(c, box(c, mdia, "mdhd")[0], 24);
                boolean v1 = mvhd.get(0) == 1;
                long scale = mvhd.getInt(v1 ? 20 : 12), duration = v1 ? mvhd.getLong(24) : mvhd.getInt(16) & 0xFFFFFFFFL;
                int rate = mdhd.getInt(mdhd.get(0) == 1 ? 20 : 12);
                ByteBuffer esds = at(c, box(c, mdia, "minf", "stbl", "stsd", "mp4a", "esds")[0], 64);
                // descriptors after version and flags: ES (3), decoder config (4), then the
                // AudioSpecificConfig (5), whose bits 9-12 are the channel configuration
                for (int p = 4; ; ) {
                    int tag = esds.get(p++), len = 0, b;
                    do {
                        b = esds.get(p++);
                        len = len << 7 | b & 0x7F;
                    } while ((b & 0x80) != 0);
                    if (tag == 5) {
                        MediaFormat format = format(MediaFormat.MIMETYPE_AUDIO_AAC, rate, esds.getShort(p) >> 3 & 15, duration * 1000000 / scale);
                        // the decoder's configuration
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(Arrays.copyOfRange(esds.array(), p, p + len)));
                        return format;
                    }
                    p += tag == 3 ? 3 : tag == 4 ? 13 : len;
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a file these read
        }
        return null;
    }

    private static MediaFormat format(String mime, int rate, int channels, long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    private static ByteBuffer at(FileChannel c, long position, int size) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(size);
        c.read(b, position);
        return b;
    }

    private static String text(ByteBuffer b, int index) {
        return new String(b.array(), index, 4, StandardCharsets.US_ASCII);
    }

    /** Payload start and end (file positions) of the box at the end of the path inside box in. */
    private static long[] box(FileChannel c, long[] in, String... path) throws IOException {
        int skip = 0;
        for (String type : path) {
            in = box(c, in[0] + skip, in[1], type);
            // a sample description and an mp4a entry hold fields before their boxes
            skip = type.equals("stsd") ? 8 : type.equals("mp4a") ? 28 : 0;
        }
        return in;
    }

    private static long[] box(FileChannel c, long from, long to, String type) throws IOException {
        for (long p = from; p + 8 <= to; ) {
            ByteBuffer h = at(c, p, 16);
            long size = h.getInt(0) & 0xFFFFFFFFL, head = size == 1 ? 16 : 8;
            size = size == 1 ? h.getLong(8) : size == 0 ? to - p : size;
            if (text(h, 4).equals(type))
                return new long[] {p + head, p + size};
            if (size < 8)
                break;
            p += size;
        }
        throw new IOException("no " + type);
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private MediaFormat format;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            format = read(fd, offset, length);
            if (format == null)
                throw new IllegalArgumentException("not an audio file this reads");
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (format == null)
                return null;
            if (key == MediaMetadataRetriever.METADATA_KEY_DURATION)
                return String.valueOf(format.getLong(MediaFormat.KEY_DURATION) / 1000);
            if (key == MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)
                return String.valueOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            return null;
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private MediaFormat format;
        private long reader;
        private byte[] sample;
        private final long[] time = new long[1];

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            format = read(fd, offset, length);
            if (format == null)
                throw new IOException("Failed to instantiate extractor.");
            if (format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                reader = readerOpen(fd);
                advance();
            }
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            try (FileInputStream in = new FileInputStream(path)) {
                setDataSource(in.getFD(), 0, Long.MAX_VALUE);
            }
        }

        @Implementation
        protected int getTrackCount() {
            return format == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return format;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (sample == null)
                return -1;
            buffer.put(offset, sample);
            return sample.length;
        }

        @Implementation
        protected long getSampleTime() {
            return sample == null ? -1 : time[0];
        }

        @Implementation
        protected boolean advance() {
            sample = reader == 0 ? null : readerRead(reader, time);
            return sample != null;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (reader != 0) {
                readerSeek(reader, timeUs);
                advance();
            }
        }

        @Implementation
        protected void release() {
            if (reader != 0)
                readerClose(reader);
            reader = 0;
        }
    }
}
