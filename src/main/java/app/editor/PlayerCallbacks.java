/*
 * Player operations the editor drives through PlayerListener: opening, saving and exporting audio,
 * transport control, selection and fade ranges, enhancer and effects settings, and marker updates.
 * In the shown code, EditController holds one as player and calls updateMarkers, while marker
 * selection, togglePlayback and the reset button call seekToIndex, setMuted and reset through the
 * view's bridge.player.
 */
package app.editor;

import android.net.Uri;

import app.audio.FileConversionBase;
import app.model.Slot;
import app.postprocess.EnhanceController;
import app.table.Record;

import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;

import java.io.IOException;
import java.util.List;

public interface PlayerCallbacks {
  interface PlayerListener {
    public void prepare();
    public void exportFile(Uri outputUri,
                           String outputName,
                           FileConversionBase.BitRate mp3BitRate,
                           List<Record> chan0PeakRecords,
                           FileConversionBase listener);
    /**
     * Callers must handle an I/O failure or an enhance version error.
     */
    public void openFile(String filename) throws IOException, EnhanceController.InvalidEnhanceVersionException;
    public void exportSegments(Uri outputDirUri,
                               List<String> recordNames,
                               List<Record> chan0PeakRecords);
    public void saveFile(Uri outputUri,
                         List<String> recordNames,
                         FileConversionBase.BitRate mp3BitRate,
                         List<Record> chan0PeakRecords,
                         FileConversionBase listener);
    public void setOutputName(String filename);
    public void stop();
    public void pause();
    public void pausePlayback();
    public void resume();
    public void reset();
    /**
     * Callers pass a marker timestamp or a reset position cast to int.
     */
    public void seekToIndex(int sampleIndex);
    public void setTitle(String title) throws IOException;
    /**
     * Takes four longs: start, stop and the two fade bounds.
     */
    public void setRange(long start, long stop, long fadeInEnd, long fadeOutStart);
    void setSelection(boolean mirror, boolean fadeIn, long fadeInEnd, long fadeOutStart);
    public void setLooping(boolean loop);
    public void setMuted(boolean mute);
    public void setEnhancerMode(AudioEnhancerPlugin.AudioEnhancerMode enhancerMode);
    public void seekTo(long location);
    /**
     * Receives the view's marker list after each marker add, move or request.
     */
    public void updateMarkers(List<Record> markers);
    public void showFileInfo(Uri ui, String description,
                             List<Record> cue);
    public void setDuration(long duration);
    public int getProgress();
    public boolean isPlaying();
    public void setSelectedRange(long startCue, long endCue);
    public void setEnhanced(boolean enhanced);
    public void reloadSource();
    public void saveCopy(Uri outputUri,
                         String outputFileName,
                         List<Record> chan0PeakRecords);
    public boolean isRecording();
    public void setEffectsProcessor(Slot effectsProcessor);
    public Slot getEffects();
    public boolean allEffectsKeySeven();
    public void cancel();
    public void release();
  }
}
