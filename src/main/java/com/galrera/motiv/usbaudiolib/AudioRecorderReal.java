/*
 * Java side of a native audio recorder. It holds an opaque native handle and forwards each
 * operation to a native function. On top of that it keeps its own wall-clock count of recorded
 * time and an optional wake lock. record() stamps a start time and takes the lock, and pause()
 * folds the elapsed time into a running total and drops the lock. open, prepare, close and release
 * each reset that total. open(Uri) works out a display name, keeps only the text after its last
 * dot, and passes a detached write descriptor to native code.
 */
package com.galrera.motiv.usbaudiolib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;

/**
 *
 *         This implementation wraps the call to the native C++ code.
 *
 */
class AudioRecorderReal implements AudioRecorder {

    static {
        // Runs once when the class initialises, so the native library is loaded before any native
        // method below can be called.
        AudioManager.loadLibrary();
    }

    /**
     * Opaque pointer to the native recorder, created in the constructor. Only finalize() passes it
     * to AudioRecorder_delete; close() and release() keep the same handle.
     */
    private final long handle;

    /**
     * Milliseconds recorded in segments that have already ended. pause() adds to it; open,
     * prepare, close and release reset it to 0.
     */
    private long accumRecTimeMs;
    /**
     * Wall-clock start of the current recording segment. Zero means no segment is running, and
     * recTimeMs() relies on that.
     */
    private long startRecTimeMs;
    private PowerManager.WakeLock wakeLock;
    /**
     * PowerManager wake-lock level passed to newWakeLock; 0, the default, means record() takes no
     * lock.
     */
    private int wakeMode;

    public AudioRecorderReal() {
        handle = AudioRecorder_new();
    }

    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        // The null check stops repeated record() calls, such as record after pause, from creating
        // a second lock while one is held.
        if (this.wakeMode != 0 && this.wakeLock == null) {
            AudioManager audioManager = AudioManager.getInstance();
            PowerManager powerManager = (PowerManager) audioManager.getContextProvider().getContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(this.wakeMode, "com.galrera.listening:Recording");
                // Not reference counted, so one release() frees the lock however many times
                // acquire() ran.
                this.wakeLock.setReferenceCounted(false);
                // Acquired without a timeout, hence the lint suppression. pause, close, release
                // and finalize release it.
                this.wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    @Override
    public void close() {
        releaseWakeLock();
        AudioRecorder_close(handle);
        accumRecTimeMs = startRecTimeMs = 0;
    }

    @Override
    public void finalize() throws Throwable {
        releaseWakeLock();
        AudioRecorder_delete(handle);
        super.finalize();
    }

    @Override
    public State getState() {
        // Maps the native integer state codes 0 to 3 onto the enum; any other code is reported as
        // IDLE.
        switch (AudioRecorder_state(handle)) {
            case 0:
                return State.IDLE;
            case 1:
                return State.MONITORING;
            case 2:
                return State.PAUSED;
            case 3:
                return State.RECORDING;
            default:
                return State.IDLE;
        }
    }

    @Override
    public void open(String filepath) throws IOException {
        // Builds a file-scheme Uri from the path so both open overloads go through the same
        // descriptor-based code.
        open(new Uri.Builder().scheme("file").path(filepath).build());
    }

    @Override
    public void pause() {
        AudioRecorder_pause(handle);
        // Must run before startRecTimeMs is cleared, so the running segment is added to the total.
        // Example: total 2000 ms, segment started 1500 ms ago, new total 3500 ms.
        accumRecTimeMs = recTimeMs();
        startRecTimeMs = 0;
        releaseWakeLock();
    }

    @Override
    public float peakLevel(int channel) {
        return AudioRecorder_get_peak_level(handle, channel);
    }

    @Override
    public int position() {
        return AudioRecorder_position(handle);
    }

    @Override
    public void prepare(AudioDevice audioDevice) {
        AudioRecorder_prepare(handle, audioDevice.getHandle());
        accumRecTimeMs = startRecTimeMs = 0;
    }

    @Override
    public long recTimeMs() {
        // Adds the running segment only while one is active. Example: accum 3500 ms, restarted 200
        // ms ago, returns 3700 ms.
        if (startRecTimeMs != 0)
            return accumRecTimeMs + (System.currentTimeMillis() - startRecTimeMs);
        else
            return accumRecTimeMs;
    }

    @Override
    public void record() {
        AudioRecorder_record(handle);
        // Starts a new segment; the earlier total in accumRecTimeMs is kept, so record after pause
        // continues the count.
        startRecTimeMs = System.currentTimeMillis();
        acquireWakeLock();
    }

    @Override
    public void release() {
        releaseWakeLock();
        AudioRecorder_release(handle);
        accumRecTimeMs = startRecTimeMs = 0;
    }

    @Override
    public void setKbps(int kbps) {
        AudioRecorder_setKbps(handle, kbps);
    }

    @Override
    public void setWakeMode(int mode) {
        this.wakeMode = mode;
    }

    @Override
    public void open(Uri uri) throws IOException {
        String displayName = null;

        // For file URIs the name is the last path segment, for example "take1.flac" from
        // "/sdcard/take1.flac".
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            displayName = new File(uri.getPath()).getName();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            AudioManager audioManager = AudioManager.getInstance();
            ContentResolver contentResolver = audioManager.getContextProvider().getContext().getContentResolver();
            // For content URIs the name comes from the provider's display-name column; other
            // schemes leave displayName null.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Keeps only what follows the last dot: "take1.flac" gives "flac". A name with no dot
        // makes lastIndexOf return -1, so the whole name is kept. A null name becomes "".
        displayName = displayName == null ? "" : displayName.substring(displayName.lastIndexOf(".") + 1);
        // detachFd hands the raw descriptor to native code, so the ParcelFileDescriptor no longer
        // closes it. Any nonzero native result becomes an IOException.
        int result = AudioRecorder_openFd(handle, AudioFile.getParcelFileDescriptor(uri, "w").detachFd(), displayName);
        if (result != 0) {
            throw new IOException("Could not create file " + uri);
        }
        accumRecTimeMs = startRecTimeMs = 0;
    }

    private native int AudioRecorder_close(long handle);

    private native void AudioRecorder_delete(long handle);

    private native float AudioRecorder_get_peak_level(long handle, int chan);

    private native long AudioRecorder_new();

    private native int AudioRecorder_open(long handle, String filepath);

    private native int AudioRecorder_openFd(long handle, int fd, String filepath);

    private native int AudioRecorder_pause(long handle);

    private native int AudioRecorder_position(long handle);

    private native int AudioRecorder_prepare(long handle, long audioDeviceHandle);

    private native int AudioRecorder_record(long handle);

    private native int AudioRecorder_release(long handle);

    private native void AudioRecorder_setKbps(long handle, int kbps);

    private native int AudioRecorder_state(long handle);

}
