package app.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;
import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import app.core.MediaStoreUtils;

/**
 * The FileConversionBase class manages audio file conversions
 */
public abstract class FileConversionBase {

  /**
   * Values are in bits per second. NOT_APPLICABLE (0) is for conversions that take no bit rate.
   */
  public enum BitRate {
    BIT_RATE_96(96000),
    BIT_RATE_128(128000),
    BIT_RATE_256(256000),
    BIT_RATE_NOT_APPLICABLE(0);


    public final int bitRate;

    BitRate(final int bitRate) {
      this.bitRate = bitRate;
    }

    /**
     * Integer division: 96000 gives 96.
     */
    public int getBitRateInKbps() {
      return bitRate / 1000;
    }

    public int getBitRateValue() {
      return bitRate;
    }
  }

  public enum ConversionType {
    CONVERT_TO_AAC,
    CONVERT_TO_FLAC,
    CONVERT_TO_WAV
  }

  public interface ConversionListener
  {
    void onStart();
    void onProgress(int progress);
    void onResult(String outputUri, long duration);
    void onComplete(Uri outputUri, String outputFileDisplayName, long duration);
    void onCancelled(Uri uri);
  }

  public final Context context;
  public String sourceName;      // file source name in the file system
  public Uri outputUri;          // file destination uri
  public String outputName;      // file destination name in the file system
  public long durationSeconds;
  public int percent;

  public boolean cancelled;
  /**
   * Starts at -1 so that the first computed percent, even 0, is always posted.
   */
  public int lastPercent = -1;
  public PowerManager.WakeLock wakeLock;

  public ConversionListener listener;
  /**
   * Progress reaches the listener on the main thread. The percent field is read when the message
   * is handled, so it may be newer than when it was posted. Nothing is reported once cancelled.
   */
  public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      switch (message.what) {
        case 0:
          if (!cancelled) {
            listener.onProgress(percent);
          }
          break;
        default:
          break;
      }
      return true;
    }
  });

  public abstract void startConversion(Uri inputUri, String inputFilename, Uri outputUri, String outputFilename);
  public abstract void startAacConversion(Uri inputUri, String inputFilename, Uri outputUri, String outputFilename, BitRate bitRate);
  public abstract void finish();

  public AudioEnhancerPlugin enhancer;
  /**
   * Fade-in end and fade-out start, in milliseconds from the start of the processed samples.
   */
  public int fadeInEnd;
  public int fadeOutStart;
  public int startOffsetMs = 0;
  /**
   * 0 means no limit. Counts interleaved samples across all channels.
   */
  public int maxSamples = 0;

  /**
   * Creates a file conversion object. The associated wake lock will be
   * held while this object is active.
   * @param context the context
   */
  public FileConversionBase(Context context)
  {
    this.context = context;
    if (wakeLock == null) {
      PowerManager powerManager = (PowerManager) context.getSystemService(
          Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
          "FileConversionBase");
      wakeLock.acquire();
    }
  }

  /**
   * Copies through a float buffer of 1024 samples. If the output fails to open, the method returns
   * without calling finish(). An IOException ends the copy as cancelled.
   */
  public void copyAudio(AudioFile sourceFile, AudioFile outputFile)
  {
    listener.onStart();
    try
    {
      sourceFile.open();
      int sampleRate = sourceFile.getSampleRate();
      int channels = sourceFile.getChannels();
      int bitDepth = sourceFile.getBitsPerSample();
      // Time per interleaved sample. At 48000 Hz stereo: 1e6 / 96000, about 10.42 µs.
      double usPerSample = 1e6 / (sampleRate * channels);
      if (outputFile.open(sampleRate, bitDepth, channels) == -1) {
        sourceFile.close();
        releaseWakeLock();
        return;
      }
      long sampleCount = 0;
      float[] sampleBuffer = new float[1024];
      float lengthMs = sourceFile.getAudioLengthMs();
      float lengthUS = lengthMs * 1000;
      sourceFile.seekMs(0);

      while (!cancelled) {
        int read = sourceFile.read(sampleBuffer, 0, sampleBuffer.length);
        if (read <= 0) break;
        sampleCount += read;
        outputFile.write(sampleBuffer, 0, read);

        // Example: 48000 samples at 10.42 µs against a 1000 ms file gives 50.
        percent = (int) Math.round(100.0 * ((sampleCount * usPerSample) / lengthUS));
        if (percent != lastPercent) {
          lastPercent = percent;
          handler.sendEmptyMessage(0);
        }
      }

      // Both files are closed before finish() reports the result.
      outputFile.close();
      sourceFile.close();
      // lengthUS / 1000 is milliseconds, so this field holds milliseconds here.
      durationSeconds = (long) (lengthUS / 1000);
      finish();
    }
    catch (IOException ignored) {
      Log.e("FileConversionBase", "copyAudio(): " + ignored.toString());
      try {
        outputFile.close();
        sourceFile.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      cancelled = true;
      finish();
    }
  }

  /**
   * Reads float PCM, applies fades and the optional enhancer, encodes 16-bit AAC-LC, and muxes the
   * output into MPEG-4.
   */
  public void encodeAac(AudioFile sourceFile, BitRate bitRate) throws IOException {
    listener.onStart();

    sourceFile.open();
    int sampleRate = sourceFile.getSampleRate();
    int channels = sourceFile.getChannels();

    // A non-zero durationSeconds is used as the length in milliseconds. sendCompletion resets it
    // to 0.
    float lengthMs = durationSeconds != 0 ? (float)durationSeconds : sourceFile.getAudioLengthMs();
    float lengthUS = lengthMs * 1000;

    if (enhancer != null) {
      enhancer.init(sampleRate, channels);
    }
    MediaMuxer mediaMuxer = createMuxer();

    // encoder creation
    MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate,channels);
    mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate.getBitRateValue());
    // Matches inputByteBuff. One full read of 1024 samples needs only 2048 bytes.
    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

    MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    mediaCodec.start();

    // Buffers creation.
    MediaCodec.BufferInfo outputBuffInfo = new MediaCodec.BufferInfo();

    byte[] inputByteBuff = new byte[16384];
    float[] sampleBuffer = new float[1024];

    boolean notEndOfStream = true;
    // Index for the aac track stored in muxer.
    int outIndex = 0;

    // Total samples counter.
    double totalSamplesCount = 0;

    // Audio samples to presentation-time in microseconds
    double presentationTimeUs = 0;

    // constants
    double usPerSample = 1e6 / (sampleRate * channels);

    // Skip to the start offset, if any.
    if (startOffsetMs != 0) {
      // Fade offsets and maxSamples count from this point, not from the start of the file.
      sourceFile.seekMs(startOffsetMs);
    }
    boolean limitReached = false;
    // start processing input
    do
    {
      // Feed input until no input buffer is free or the end of stream has been queued.
      int encoderStatus = 0;
      // Feeds input until no input buffer frees up within 5 ms (-1) or end of stream has been
      // queued.
      while (encoderStatus != -1 && notEndOfStream)
      {

        encoderStatus = mediaCodec.dequeueInputBuffer(5000);
        if (encoderStatus >= 0)
        {

          // pull input samples
          int rawSamplesRead = 0;
          ByteBuffer inputBuff = mediaCodec.getInputBuffer(encoderStatus);
          inputBuff.clear();

          int read = sourceFile.read(sampleBuffer, 0, sampleBuffer.length);
          // A read of zero or less queues the end-of-stream buffer.
          if (read > 0 && !limitReached)
          {
            // process samples
            totalSamplesCount += read;

            // The offset is taken after adding this block, e.g. 96000 samples at 48000 Hz stereo
            // gives 1000 ms. durationSeconds is passed as the total in milliseconds.
            GainUtils.applyFade(sampleBuffer, read, (int) (1000 * totalSamplesCount / sampleRate / channels), (int) durationSeconds, fadeInEnd, fadeOutStart);
            // The enhancer takes a frame count, so samples are divided by channels.
            if (enhancer != null) enhancer.process(sampleBuffer, read / channels);

            // convert floats to 16-bit PCM
            for (int index = 0; index < read; index++)
            {
              // Clamped to -1..1 before scaling by 32767, so the value fits in 16 bits.
              int intSample = (int)(Math.max(-1.0f, Math.min(1.0f, sampleBuffer[index])) * Short.MAX_VALUE);
              // Convert the int sample value into final two bytes for 16-bit encoding.
              for (int bytesOfSample = 0; bytesOfSample < 2; bytesOfSample++) {
                // Low byte first: little-endian 16-bit PCM.
                inputByteBuff[rawSamplesRead++] = (byte) (intSample & 0xFF);
                intSample >>= 8;
              }
            }

            // Put the final pcm samples to the encoder's input.
            inputBuff.put(inputByteBuff,0, rawSamplesRead);
            // The timestamp comes from the samples before this buffer.
            mediaCodec.queueInputBuffer(encoderStatus, 0, rawSamplesRead, (long)presentationTimeUs, 0);
            // Stop at the sample limit and calculate the presentation-time of the next buffer.
            limitReached = maxSamples != 0 && (int) totalSamplesCount >= maxSamples;
            // At the limit, time is pinned to maxSamples so the next timestamp does not pass it.
            double samplesToTime = limitReached ? maxSamples : totalSamplesCount;
            presentationTimeUs = samplesToTime * usPerSample;
          }
          else {
            // Inserting an "end of stream" buffer to the input of the encoder, and marking that we shouldn't anymore copy from the PCM file.
            mediaCodec.queueInputBuffer(encoderStatus, 0, 0, (long)presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            notEndOfStream=false;
          }
        }
      }

      // Output to .aac file
      encoderStatus = 0;
      // Drains output until none is ready within 5 ms.
      while (encoderStatus != -1) {
        encoderStatus = mediaCodec.dequeueOutputBuffer(outputBuffInfo, 5000);
        if (encoderStatus >= 0) {
          ByteBuffer outBuffer = mediaCodec.getOutputBuffer(encoderStatus);

          // Limits the buffer to the valid encoded bytes.
          outBuffer.position(outputBuffInfo.offset);
          outBuffer.limit(outputBuffInfo.offset + outputBuffInfo.size);
          boolean codecConfigIndicated = (outputBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
          // Codec config data is skipped because the muxer takes it from the track format added
          // below.
          if (codecConfigIndicated && outputBuffInfo.size != 0)
          {
            // Codec config data is not written to the media muxer.
          }
          else {
            mediaMuxer.writeSampleData(outIndex, outBuffer, outputBuffInfo);
          }
          mediaCodec.releaseOutputBuffer(encoderStatus, false);
        }
        else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The format change arrives before the first encoded buffer. That adds the track and
          // starts the muxer before any writeSampleData.
          MediaFormat outFormat = mediaCodec.getOutputFormat();
          Objects.toString(outFormat);
          outIndex = mediaMuxer.addTrack(outFormat);
          mediaMuxer.start();
        } else if (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
          Log.e("FileConversionBase", "Unknown return code from dequeueOutputBuffer - " + encoderStatus);
        }
      }

      // Calculate completed percent for callback
      percent = (int) Math.round(100.0 * (presentationTimeUs / lengthUS));
      if (percent != lastPercent) {
        lastPercent = percent;
        handler.sendEmptyMessage(0);
      }
    }
    while (outputBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM && !cancelled);

    mediaCodec.stop();
    mediaCodec.release();
    sourceFile.close();
    // stop() can throw, e.g. if the muxer never started. The exception is caught so release()
    // still runs.
    try {
      mediaMuxer.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
    mediaMuxer.release();

    durationSeconds = (long) (lengthUS / 1000);
    finish();
  }

  /**
   * Subclasses open the output destination. It is called after the source is opened and before the
   * encoder is created.
   */
  public abstract MediaMuxer createMuxer() throws IOException;

  private void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  /**
   * Releases the wake lock at most once. A cancelled run deletes the output and reports
   * onCancelled. Otherwise onComplete is reported.
   */
  public void sendCompletion(Uri uri, String filename, long duration) {
    releaseWakeLock();

    // When cancelled, remove the output file and report the cancellation
    if (cancelled) {
      // Remove the output file
      try {
        MediaStoreUtils.updateStatus(context, uri, 2003);
      }
      catch (SecurityException securityException)
      {
        // A refused delete is only logged, and onCancelled is still reported.
        Log.i("FileConversionBase", "sendCompletionMsg():  securityException = " + securityException.toString());
      }
      listener.onCancelled(uri);
    }
    else {
      listener.onComplete(uri, filename, duration);
    }
    // Cleared so that the next encodeAac reads the length from its source file.
    durationSeconds = 0;
  }

}
