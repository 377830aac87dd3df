/*
 * Ogg Vorbis decoder built on a native handle. It reads from the descriptor given by getFd(), and
 * the parameterised open always throws because encoding is not offered. Float reads, seeks and the
 * length and format queries go to native code, while byte reads and both writes return 0.
 */
package com.galrera.motiv.usbaudiolib;

import java.io.IOException;

/**
 * Class to interface to the ogg vorbis stuff.
 *
 */

class OggFile extends AudioFile {

    static {
        // Loads the native library before this class calls any native method.
        AudioManager.loadLibrary();
    }

    /**
     * Native Vorbis object created in the constructor. close() closes the stream; the object is
     * freed only in finalize().
     */
    private long handle;

    public OggFile() {
        handle = OggFile_new();
    }

    @Override
    public void close() {
        OggFile_close(handle);
    }

    @Override
    public void finalize() throws Throwable {
        OggFile_delete(handle);
        super.finalize();
    }

    @Override
    public int getAudioLengthMs() {
        return OggFile_lengthMs(handle);
    }

    @Override
    public int getBitsPerSample() {
        return OggFile_getBitsPerSample(handle);
    }

    @Override
    public int getChannels() {
        return OggFile_getChannels(handle);
    }

    @Override
    public int getPositionMs() {
        return OggFile_positionMs(handle);
    }

    @Override
    public int getSampleRate() {
        return OggFile_getSampleRate(handle);
    }

    @Override
    public void open() throws IOException {
        // Any nonzero native result means the stream could not be opened and becomes an
        // IOException.
        int res = OggFile_openFd(handle, getFd());

        if (res != 0)
            throw new IOException("Cannot open ogg file");
    }

    @Override
    public int open(int numberOfChannels, int bitsPerSample, int hzSamplingRate) throws IOException {
        // Always throws, so this class can only be used for reading.
        throw new IOException(new StringBuilder("open() FLAC file for writing not supported: ").append(getUri()).toString());
    }

    @Override
    public int read(byte[] sampleArray, int offset, int numberOfSamples) {
        // Byte decoding is not offered, so this reports zero samples.
        return 0;
    }

    @Override
    public int read(float[] sampleArray, int offset, int numberOfSamples) {
        // Returns the sample count from the native decoder.
        return OggFile_read(handle, sampleArray, offset, numberOfSamples);
    }

    @Override
    public int seekMs(int ms) {
        return OggFile_seekMs(handle, ms);
    }

    @Override
    public int write(byte[] sampleArray, int offset, int numberOfSamples) {
        // Writing is not offered, so this reports zero samples written.
        return 0;
    }

    @Override
    public int write(float[] sampleArray, int offset, int numberOfSamples) {
        return 0;
    }

    native private int OggFile_close(long handle);

    native private void OggFile_delete(long handle);

    native private int OggFile_getBitsPerSample(long handle);

    native private int OggFile_getChannels(long handle);

    native private int OggFile_getSampleRate(long handle);

    native private int OggFile_lengthMs(long handle);

    native private long OggFile_new();

    native private int OggFile_openFd(long handle, int fd);

    native private int OggFile_positionMs(long handle);

    native private int OggFile_read(long handle, float[] sampleArray, int offset, int numberOfSamples);

    native private int OggFile_seekMs(long handle, int ms);
}
