package com.galrera.motiv.taglibrary;

/**
 * Wraps one native object reached through handle; every call passes handle, and the object is
 * released only in finalize.
 */
public class AudioTag {
    public final long handle;

    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method below can be called.
        System.loadLibrary("audiotag");
    }

    public AudioTag() {
        handle = this.AudioTag_new();
    }

    /**
     * Explicitly call destructor of underlying object.
     */
    @Override
    public void finalize() throws Throwable {
        // Runs only when the garbage collector reclaims this wrapper, so the native object lives
        // until then; handle must not be used afterwards.
        this.AudioTag_delete(this.handle);
        super.finalize();
    }

    /**
     * write image to a .FLAC file
     */
    public boolean writeFlacImage(final String path, final byte[] imageData) {
        // imageData.length is read here, so a null imageData throws NullPointerException before
        // native code runs; the format string selects the container.
        return this.AudioTag_writeImageToFile(handle, "flac", path, imageData, imageData.length);
    }

    /**
     * write image to a .M4A file
     */
    public boolean writeM4aImage(final String path, final byte[] imageData) {
        return this.AudioTag_writeImageToFile(handle, "m4a", path, imageData, imageData.length);
    }

    /**
     * write image to a .WAV file
     */
    public boolean writeWavImage(final String path, final byte[] imageData) {
        return this.AudioTag_writeImageToFile(handle, "wav", path, imageData, imageData.length);
    }

    /**
     * extract image from a .FLAC file
     */
    public byte[] extractFlacImage(final String path) {
        return this.AudioTag_extractImageFromFile(handle, "flac", path);
    }

    /**
     * extract image from M4a
     */
    public byte[] extractM4aImage(final String path) {
        return this.AudioTag_extractImageFromFile(handle, "m4a", path);
    }

    /**
     * extract image from a .WAV file
     */
    public byte[] extractWavImage(final String path) {
        return this.AudioTag_extractImageFromFile(handle, "wav", path);
    }

    /**
     * delete image in FLAC file
     */
    public boolean deleteFlacImage(final String path) {
        return this.AudioTag_deleteImageFromFile(handle, "flac", path);
    }

    /**
     * delete image in M4a file
     */
    public boolean deleteM4aImage(final String path) {
        return this.AudioTag_deleteImageFromFile(handle, "m4a", path);
    }

    /**
     * delete image in WAV file
     */
    public boolean deleteWavImage(final String path) {
        return this.AudioTag_deleteImageFromFile(handle, "wav", path);
    }

    /**
     * read most common tags from file.
     */
    public String[] readTag(final String path) {
        return this.AudioTag_readTag(handle, path);
    }

    /**
     * write most common tags to file.
     */
    public void writeTag(
            final String path,
            final String title,
            final String artist,
            final String album,
            final Integer track,
            final String comment) {
        // track is unboxed to int here, so a null track throws NullPointerException and no tags
        // are written.
        this.AudioTag_writeTag(handle, path, title, artist, album, track, comment);
    }

    private native long AudioTag_new();
    private native void AudioTag_delete(long handle);
    private native boolean AudioTag_writeImageToFile(long handle, String format, String path, byte[] imageData, int length);
    private native byte[] AudioTag_extractImageFromFile(long handle, String format, String path);
    private native boolean AudioTag_deleteImageFromFile(long handle, String format, String path);
    private native String [] AudioTag_readTag(long handle, String path);
    private native void AudioTag_writeTag(
            long handle,
            String path,
            String title,
            String artist,
            String album,
            int track,
            String comment);
}
