/*
 * Saves the edited audio on whatever thread calls run. It lowers that thread to background
 * priority, then passes the player's saveFile the Uri, segments, bit rate and markers captured at
 * construction, along with the toolbar's fileConversion.
 */
package app.editor;

import android.net.Uri;
import android.os.Process;

import app.audio.FileConversionBase;

import java.util.List;

public class AudioEnhanceTask implements Runnable {
    public final Uri uri;
    public final List segments;
    public final FileConversionBase.BitRate bitRate;
    public final List markers;
    public final EditToolbar toolbar;

    public AudioEnhanceTask(EditToolbar toolbar, Uri uri, List segments,
            FileConversionBase.BitRate bitRate, List markers) {
        this.toolbar = toolbar;
        this.uri = uri;
        this.segments = segments;
        this.bitRate = bitRate;
        this.markers = markers;
    }

    /**
     * setThreadPriority acts on the calling thread, so run belongs on a worker thread rather than
     * the UI thread.
     */
    @Override
    public void run() {
        // Enhancement runs below UI work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        EditToolbar editToolbar = this.toolbar;
        // The save reports its progress through the player's post-process callbacks.
        editToolbar.editView.bridge.player.saveFile(this.uri, this.segments, this.bitRate, this.markers, editToolbar.fileConversion);
    }
}
