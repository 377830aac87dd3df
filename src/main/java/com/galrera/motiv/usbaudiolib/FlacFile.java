/*
 * FLAC implementation of AudioFile. Each call is forwarded through an opaque native handle. For
 * reading it opens the descriptor from getFd(). For writing it opens the file's URI in write mode
 * and passes the detached descriptor, along with the channel count, bit depth and sample rate, to
 * native code. Float reads and both write forms reach native code, while byte reads return 0.
 */
package com.galrera.motiv.usbaudiolib;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

class FlacFile extends AudioFile {
    /**
     * Native FLAC object created in the constructor. close() only closes the stream; the object is
     * freed in finalize().
     */
    private long handle;

    static {
        // Ensures the native library is loaded before the first native call made by this class.
        AudioManager.loadLibrary();
    }

    public FlacFile() {
        handle = FlacFile_new();
    }

    native private int FlacFile_close(long handle);

    native private void FlacFile_delete(long handle);

    native private int FlacFile_getBitsPerSample(long handle);

    native private int FlacFile_getChannels(long handle);

    native private int FlacFile_getSampleRate(long handle);

    native private int FlacFile_lengthMs(long handle);

    native private long FlacFile_new();

    native private int FlacFile_open(long handle, String path);

    native private int FlacFile_openFd(long handle, int fd, int channels, int bitsPerSample, int sampleRate);

    native private int FlacFile_openFd(long handle, int fd);

    native private int FlacFile_positionMs(long handle);

    native private int FlacFile_read(long handle, float[] sampleArray, int offset, int numberOfSamples);

    native private int FlacFile_seekMs(long handle, int ms);

    native private int FlacFile_write(long handle, float[] sampleArray, int offset, int numberOfSamples);

    native private int FlacFile_write(long handle, byte[] sampleArray, int offset, int numberOfSamples);

    @Override
    public void close() {
        FlacFile_close(handle);
    }

    @Override
    public void finalize() throws Throwable {
        FlacFile_delete(handle);
        super.finalize();
    }

    @Override
    public int getAudioLengthMs() {
        return FlacFile_lengthMs(handle);
    }

    @Override
    public int getBitsPerSample() {
        return FlacFile_getBitsPerSample(handle);
    }

    @Override
    public int getChannels() {
        return FlacFile_getChannels(handle);
    }

    @Override
    public int getPositionMs() {
        return FlacFile_positionMs(handle);
    }

    @Override
    public int getSampleRate() {
        return FlacFile_getSampleRate(handle);
    }

    @Override
    public void open() throws IOException {
        int desc = getFd();

        // Any nonzero native result is turned into an IOException that names the URI.
        if (FlacFile_openFd(handle, desc) != 0)
            throw new IOException(new StringBuilder("Cannot open flac file for input ").append(getUri()).toString());
    }

    @Override
    public int open(int hzSamplingRate, int bitsPerSample, int numberOfChannels) throws IOException {
        // Opens the target URI in "w" mode, then hands the descriptor to the encoder.
        ParcelFileDescriptor parcelFileDescriptor = getParcelFileDescriptor(getUri(), "w");
        // The native call takes channels, bits and rate in that order, the reverse of this
        // method's parameters. detachFd passes ownership of the descriptor to native code.
        int res = FlacFile_openFd(handle, parcelFileDescriptor.detachFd(),
                numberOfChannels, bitsPerSample, hzSamplingRate);

        if (res != 0)
            throw new IOException(new StringBuilder("Cannot open flac file for output").append(getUri()).toString());

        // Success always returns 0; failure is reported only by the exception above.
        return 0;
    }

    @Override
    public int read(byte[] sampleArray, int offset, int numberOfSamples) {
        // not supported
        return 0;
    }

    @Override
    public int read(float[] sampleArray, int offset, int numberOfSamples) {
        // Returns the native result as the count of samples read.
        return FlacFile_read(handle, sampleArray, offset, numberOfSamples);
    }

    @Override
    public int seekMs(int ms) {
        return FlacFile_seekMs(handle, ms);
    }

    @Override
    public int write(byte[] sampleArray, int offset, int numberOfSamples) {
        return FlacFile_write(handle, sampleArray, offset, numberOfSamples);
    }

    @Override
    public int write(float[] sampleArray, int offset, int numberOfSamples) {
        return FlacFile_write(handle, sampleArray, offset, numberOfSamples);
    }


}
