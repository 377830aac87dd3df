/*
 * Reads and writes wave audio through a native object that a long handle refers to, forwarding
 * each AudioFile operation to a matching native call. The constructor creates the native object.
 * Then open() binds it to a descriptor for reading, or open(rate, bits, channels) binds it to one
 * for writing, after which read, write, seek and the format getters act on that file. close() only
 * ends file access, while the native object itself is released in finalize().
 */
package com.galrera.motiv.usbaudiolib;

import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

class WaveFile extends AudioFile
{
  /**
   * Runs once when the class is first used, so the native methods are bound before the constructor
   * calls WaveFile_new.
   */
  static
  {
    // Load the native audio library
    AudioManager.loadLibrary();
  }


  public WaveFile()
  {
    super();
    // Every later native call passes this handle back, so it must be set before any other method
    // runs.
    handle = WaveFile_new();
  }

  // CLOSE AUDIO FILE
  @Override
  public void close()
  {
    // Only closes the file; the handle itself is deleted in finalize, not here.
    WaveFile_close(handle);
  }

  @Override
  public void finalize() throws Throwable
  {
    WaveFile_delete(handle);
    super.finalize();
  }

  @Override
  public int getAudioLengthMs()
  {
    return WaveFile_length_ms(handle);
  }

  @Override
  public int getBitsPerSample()
  {
    return WaveFile_bitspersample(handle);
  }

  @Override
  public int getChannels()
  {
    return WaveFile_channels(handle);
  }

  @Override
  public int getPositionMs()
  {
    return WaveFile_position_ms(handle);
  }

  @Override
  public int getSampleRate()
  {
    return WaveFile_samplerate(handle);
  }

  // OPEN AUDIO FILE FOR READING
  @Override
  public void open() throws IOException
  {
    // A non-zero native status is taken as failure and becomes an IOException naming the URI; the
    // descriptor comes from getFd() in the base class.
    if (WaveFile_openreadFd(handle, getFd()) != 0) throw new IOException("Cannot open wave file " + getUri());
  }

  @Override
  public int read(float[] data, int buffer_start, int buffer_length)
  {
    return WaveFile_readf(handle, data, buffer_start, buffer_length);
  }

  @Override
  public int seekMs(int ms)
  {
    return WaveFile_seek_ms(handle, ms);
  }

  /**
   * Takes the start offset before the length, as read does; the native call takes the length
   * first.
   */
  @Override
  public int write(float[] data, int buffer_start, int buffer_length)
  {
    return WaveFile_writef(handle, data, buffer_length, buffer_start);
  }

  @Override
  public int write(byte[] data, int buffer_length, int buffer_start)
  {
    return 0;
  }

  @Override
  public int read(byte[] data, int buffer_start, int buffer_length)
  {
    return WaveFile_readb(handle, data, buffer_start, buffer_length);
  }

  @Override
  // OPEN AUDIO FILE FOR WRITING
  public int open(int sample_rate, int bits_per_sample, int channels_number) throws FileNotFoundException
  {
    ParcelFileDescriptor pfd = getParcelFileDescriptor(getUri(), "w");

    // detachFd hands the raw descriptor over, so the ParcelFileDescriptor no longer owns or closes
    // it and the native side receives the bare integer.
    int fd = pfd.detachFd();

    // The Java arguments arrive as rate, bits, channels, but the native call takes channels first;
    // its status is returned unchanged to the caller.
    return WaveFile_openwriteFd(handle, fd, channels_number, sample_rate, bits_per_sample);
  }

  private native long WaveFile_length(long handle);

  private native long WaveFile_position(long handle);

  private native int WaveFile_seek(long handle, long position);

  private native long WaveFile_new();

  private native void WaveFile_delete(long handle);

  private native int WaveFile_bitspersample(long handle);

  private native int WaveFile_samplerate(long handle);

  private native int WaveFile_channels(long handle);

  private native int WaveFile_length_ms(long handle);

  private native int WaveFile_close(long handle);

  private native int WaveFile_openread(long handle, String pathname);

  private native int WaveFile_openwrite(long handle, String pathname,
                                               int channels_number,
                                               int sample_rate,
                                               int bits_per_sample);

  private native int WaveFile_openreadFd(long handle, int fd);

  private native int WaveFile_openwriteFd(long handle, int fd,int channels_number, int sample_rate,
                                                int bits_per_sample);

  private native int WaveFile_readf(long handle, float[] data, int buffer_start,
                                           int buffer_length);

  private native int WaveFile_readb(long handle, byte[] data, int buffer_start,
                                           int buffer_length);

  private native int WaveFile_position_ms(long handle);

  private native int WaveFile_seek_ms(long handle, int time_ms);

  private native int WaveFile_writef(long handle, float[] data,
                                            int buffer_length, int buffer_start);

  private native int WaveFile_writeb(long handle, byte[] data,
                                            int buffer_length, int buffer_start);

  /**
   * Native object pointer shared by all methods here; it is set once in the constructor and passed
   * to every native call until finalize deletes it.
   */
  private long handle;
}
