/*
 * Decodes compressed audio with MediaExtractor and MediaCodec. The constructor selects the first
 * audio track and starts a decoder for it. readSamples then feeds compressed samples into the
 * codec and returns the next chunk of decoded 16-bit PCM, and releases the codec when the stream
 * ends. seekTo moves the extractor and either flushes the codec or builds a new one if it was
 * released, so reading can start again after the end.
 */
package app.audio2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaCodecDecoder implements AudioDecoder.DecoderSource {

    public MediaExtractor extractor;
    public MediaCodec decoder;
    public boolean endOfStream;

    public MediaFormat inputFormat, outputFormat;

    public MediaCodecDecoder(Uri uri) throws IOException {
        ParcelFileDescriptor fileDescriptor = AudioFile.getParcelFileDescriptor(uri, "r");
        if (fileDescriptor == null) {
            throw new IOException("Cannot open URI" + uri);
        }

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fileDescriptor.getFileDescriptor());
        } finally {
            // The descriptor is closed as soon as setDataSource returns or throws.
            fileDescriptor.close();
        }
        int tracks = extractor.getTrackCount();
        int track = 0;
        // Only the first track whose MIME type starts with audio/ is used; tracks of any other
        // type are skipped.
        while (track < tracks) {
            MediaFormat inputFormat = extractor.getTrackFormat(track);
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(track);
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(inputFormat, null, null, 0);
                this.inputFormat = inputFormat;
                break;
            }
            track++;
        }
        // If no audio track was found, decoder stays null, so the extractor is released before the
        // exception is thrown.
        if (decoder == null) {
            extractor.release();
            throw new IllegalArgumentException("No decoder for file format");
        }
        decoder.start();
        // The output format is read now so that getChannelCount works before the first read.
        // readSamples reads it again later.
        outputFormat = decoder.getOutputFormat();
        endOfStream = false;
    }

    @Override
    public int getSampleRate() {
        // The sample rate comes from the container's track format, while the channel count comes
        // from the codec's output format.
        return inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Override
    public int getChannelCount() {
        return outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Override
    public short[] readSamples() {
        if (decoder == null) return null;
        outputFormat = decoder.getOutputFormat();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            if (!endOfStream) {
                // Each pass waits up to 10000 microseconds (10 ms) for an input buffer and up to
                // the same time for output. A timeout simply leads to another pass.
                int index = decoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer dst = decoder.getInputBuffer(index);
                    // A null input buffer is handled the same way as the end of input.
                    int size = dst != null ? extractor.readSampleData(dst, 0) : -1;
                    if (size < 0) {
                        // An empty buffer flagged END_OF_STREAM tells the codec that no more input
                        // follows. endOfStream then stops further feeding until seekTo resets it.
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endOfStream = true;
                    } else {
                        // The timestamp is the extractor's current sample time in microseconds.
                        // advance then moves the extractor to the next compressed sample.
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            try {
                int index = decoder.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    // A flagged buffer ends decoding: an empty one at once, one with data after
                    // its samples are read.
                    if (info.flags != 0 && info.size <= 0) {
                        releaseDecoder();
                        return null;
                    }
                    if (info.size > 0) {
                        short[] data = null;
                        ByteBuffer src = decoder.getOutputBuffer(index);
                        if (src != null) {
                            // info.size counts bytes, and each sample takes 2 bytes, so 4096 bytes
                            // give 2048 interleaved values.
                            data = new short[info.size / 2];
                            src.order(ByteOrder.nativeOrder()).asShortBuffer().get(data);
                        }
                        // The format is read again after each filled buffer, so a format change
                        // picked up during decoding updates the channel count.
                        outputFormat = decoder.getOutputFormat();
                        decoder.releaseOutputBuffer(index, false);
                        if (info.flags != 0) {
                            releaseDecoder();
                        }
                        return data;
                    }
                    // An empty buffer with no flags is given back to the codec, and the loop
                    // continues.
                    decoder.releaseOutputBuffer(index, false);
                }
            } catch (Exception e) {
                // Any codec error ends reading with null, just as the end of the stream does. The
                // codec is not released here.
                return null;
            }
        }
    }

    /**
     * Setting decoder to null makes readSamples report the end of data and makes seekTo build a
     * new codec.
     */
    private void releaseDecoder() {
        decoder.stop();
        decoder.release();
        decoder = null;
    }

    @Override
    public void seekTo(int ms) {
        // Milliseconds are converted to microseconds. SEEK_TO_CLOSEST_SYNC lands on the nearest
        // sync sample, so decoding can resume slightly away from the requested time.
        extractor.seekTo(1000L * ms, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        if (decoder != null) {
            // flush drops input and output still held by the codec, so audio from before the seek
            // is not returned afterwards.
            decoder.flush();
        } else {
            try {
                decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(inputFormat, null, null, 0);
                decoder.start();
            } catch (IOException e) {
                // If the codec cannot be created, decoder stays null and readSamples keeps
                // returning null.
                decoder = null;
            }
        }
        endOfStream = false;
    }

    @Override
    public void release() {
        // The codec is released only if the end of the stream has not already released it.
        if (decoder != null) decoder.release();
        if (extractor != null) extractor.release();
    }
}
