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

    public AudioEnhanceTask(EditToolbar editToolbar, Uri uri, List list, FileConversionBase.BitRate bitRate, List list2) {
        this.toolbar = editToolbar;
        this.uri = uri;
        this.segments = list;
        this.bitRate = bitRate;
        this.markers = list2;
    }

    @Override
    public void run() {
        // 10 is Process.THREAD_PRIORITY_BACKGROUND, so enhancement runs below UI work.
        Process.setThreadPriority(10);
        EditToolbar editToolbar = this.toolbar;
        // The save reports its progress through the player's post-process callbacks.
        editToolbar.editView.bridge.player.saveFile(this.uri, this.segments, this.bitRate, this.markers, editToolbar.fileConversion);
    }
}
