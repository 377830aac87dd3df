/*
 * Read-only decoder for non-raw audio formats, using an opaque native handle. open() gives native
 * code the descriptor from getFd(). The parameterised open always throws, since encoding is not
 * offered. Float reads and seeks go to native code, while byte reads and both writes return 0.
 */
package com.galrera.motiv.usbaudiolib;

import java.io.IOException;

/**
 * Reader for generic, non-raw audio files.
 */

class GenericAudioFile extends AudioFile {

    static {
        // Loads the native library before the constructor's first native call.
        AudioManager.loadLibrary();
    }

    /**
     * Native decoder object created in the constructor. close() closes the input, and finalize()
     * deletes the object.
     */
    private long handle;

    public GenericAudioFile() {
        handle = GenericAudioFile_new();
    }

    @Override
    public void close() {
        GenericAudioFile_close(handle);
    }

    @Override
    public void finalize() throws Throwable {
        GenericAudioFile_delete(handle);
        super.finalize();
    }

    @Override
    public int getAudioLengthMs() {
        return GenericAudioFile_lengthMs(handle);
    }

    @Override
    public int getBitsPerSample() {
        return GenericAudioFile_bitspersample(handle);
    }

    @Override
    public int getChannels() {
        return GenericAudioFile_channels(handle);
    }

    @Override
    public int getPositionMs() {
        return GenericAudioFile_positionMs(handle);
    }

    @Override
    public int getSampleRate() {
        return GenericAudioFile_samplerate(handle);
    }

    @Override
    public void open() throws IOException {
        // The descriptor from getFd() is passed without detaching, unlike the write paths in the
        // other file classes.
        int res = GenericAudioFile_openreadFd(handle, getFd());

        if (res != 0)
            throw new IOException(new StringBuilder("Cannot open audio file ").append(getUri()).toString());
    }

    @Override
    public int open(int numberOfChannels, int bitsPerSample, int hzSamplingRate) throws IOException {
        // Always throws, so callers that need to write must choose a format class that supports
        // encoding.
        throw new IOException(new StringBuilder("Open generic audio files for writing (encoding) is not supported: ")
                .append(getUri()).toString());
    }

    @Override
    public int read(byte[] sampleArray, int offset, int numberOfSamples) {
        // Decoding into bytes is not offered, so this reports zero samples.
        return 0; // not supported
    }

    @Override
    public int read(float[] sampleArray, int offset, int numberOfSamples) {
        // Passes the caller's offset and sample count to native code and returns its count.
        return GenericAudioFile_read(handle, sampleArray, offset, numberOfSamples);
    }

    @Override
    public int seekMs(int ms) {
        // Returns the native result unchanged.
        return GenericAudioFile_seekMs(handle, ms);
    }

    @Override
    public int write(byte[] sampleArray, int offset, int numberOfSamples) {
        // Writing is not offered, so this reports zero samples written.
        return 0; // not supported
    }

    @Override
    public int write(float[] sampleArray, int offset, int numberOfSamples) {
        return 0; // not supported
    }

    native private int GenericAudioFile_bitspersample(long handle);

    native private int GenericAudioFile_channels(long handle);

    native private int GenericAudioFile_close(long handle);

    native private void GenericAudioFile_delete(long handle);

    native private int GenericAudioFile_lengthMs(long handle);

    native private long GenericAudioFile_new();

    native private int GenericAudioFile_openread(long handle, String filename);

    native private int GenericAudioFile_openreadFd(long handle, int fd);

    native private int GenericAudioFile_positionMs(long handle);

    native private int GenericAudioFile_read(long handle, float[] buffer, int channels, int samples);

    native private int GenericAudioFile_samplerate(long handle);

    native private int GenericAudioFile_seekMs(long handle, int ms);
}
