/*
 * Coordinates an audio editor's playback engine, waveform loader, exporter and an enhancement
 * preprocessor, and switches between an editing mode and a playback mode. The controller keeps one
 * mutable mode object in the field state and hands many interface calls to it. prepare installs
 * EditState and pause installs PlaybackState, and both read and write the controller's shared
 * fields such as markers, selection and fade positions and durationSec. Selection and fade
 * positions are grouped into buckets of 100 units, turned into per-bucket gain arrays and given to
 * the preprocessor, while the change observer is told which extent of audio is current.
 * Preprocessor data is built by streaming the source audio through the preprocessor, usually on a
 * worker thread, and cached in a file headed by a version number that openFile reads back.
 */
package app.postprocess;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.galrera.motiv.edit.EditActivity;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.enhancelib.AudioChangeObserverInterface;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;
import com.galrera.motiv.enhancelib.DataProviderInterface;
import com.galrera.motiv.enhancelib.EnhanceFactory;
import com.galrera.motiv.enhancelib.PreprocessorInterface;
import com.galrera.motiv.usbaudiolib.AudioFile;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.oblanex.MarkerProcessor;
import app.audio.FileConversionBase;
import app.audio.GainUtils;
import app.editor.CloseEditorTask;
import app.editor.DismissDialogTask;
import app.editor.DismissSaveDialogTask;
import app.editor.EditController;
import app.editor.PlaybackControls;
import app.editor.PlayerCallbacks;
import app.editor.PlayheadUpdateTask;
import app.waveform.PlayheadUpdater;
import app.editor.ProgressUpdateTask;
import app.editor.SaveCompleteTask;
import app.editor.SetMarkersTask;
import app.editor.SetMipMapTask;
import app.editor.SplitProgressTask;
import app.model.Slot;
import app.table.Grid;
import app.table.Record;
import checks.CollectionChecks;
import app.waveform.MipMapBuilder;
import app.waveform.MipMapLoader;
import app.waveform.MipMapTask;
import app.waveform.SegmentList;

/**
 * Implements every listener and control interface itself, but many bodies only pass the call to
 * the current mode object, so the same call behaves differently in edit and playback mode. The
 * constructor wires this instance into the edit controller, the loader, the exporter and the
 * engine, so those objects call back here.
 */
public class EnhanceController
        implements PlayerControl,
                PlayerCallbacks.PlayerListener,
                Player.ViewCallback,
                CueEvents.CueListener,
                SelectionTracker.SelectionListener,
                PostProcessor.PostProcessCallback {

    public AudioFile audioFile;
    public AudioEnhancerPlugin enhancerPlugin;
    /**
     * Plugin parameters keyed by their reported name, filled once in the constructor. A lookup for
     * a name the plugin does not expose returns null, and callers check for that.
     */
    public Map<String, PluginParameter> pluginParams = new HashMap<>();
    
    public Uri sourceUri;
    public PlayerCallbacks editHost;
    public CueEvents project;
    public Player player;
    public PostProcessor sink;
    public List<Record> markers;
    /**
     * Every delegating method reads this at call time, so replacing it in prepare or pause changes
     * how all later calls behave. It starts as an EditState.
     */
    public DefaultState state;
    public SelectionTracker selectionTracker;
    public String sourcePath;
    /**
     * Set from the mipmap grid height in onMipMapReady. It is the upper bound in seekToIndex and
     * the fallback result of nextMarkerAfter. loadAndEnhance multiplies it by sampleRate *
     * channels / 1000 to get the number of samples to read.
     */
    public int durationSec;
    public int progressPercent;
    /**
     * When non-null, loadAndEnhance opens the audio from this path instead of sourceUri.
     */
    public String overridePath = null;
    
    /**
     * Volatile because cancel can run on a different thread from the loadAndEnhance loop that
     * polls it. saveEnhanceFile also sets it when a write fails, which stops the final selection
     * refresh.
     */
    public volatile boolean cancelled = false;
    /**
     * While this is OFF, updateExtent returns at once and the mode switches skip their selection
     * refresh. onMipMapReady resets it to OFF for each newly loaded grid.
     */
    public AudioEnhancerPlugin.AudioEnhancerMode enhanceMode = AudioEnhancerPlugin.AudioEnhancerMode.OFF;
    
    /**
     * Raw positions from the view, in the same units as marker timestamps.
     */
    public int fadeInPos;
    public int fadeOutPos;
    public int selectStart;
    public int selectEnd;
    /**
     * Bucket indices, each the matching position divided by 100 with integer division, so 1,299
     * gives 12. The gain arrays hold one entry per bucket.
     */
    public int fadeInSec;
    public int fadeOutSec;
    public int selectStartSec;
    public int selectEndSec;
    public long lastStampStart;
    public long lastStampEnd;
    /**
     * The extent last sent to the observer by updateExtent. The same pair is not sent twice in a
     * row.
     */
    public int lastExtentStart = 0;
    public int lastExtentEnd = 0;
    
    /**
     * Set through setEnhanced and passed to the engine as its restarting flag. While it is true,
     * EditState does not pause on progress and DefaultState.updateProgress leaves the tabs alone.
     */
    public boolean playbackLocked;
    /**
     * Set by resume when the engine was playing, so the next seekToIndex restarts it after the
     * move; cleared once used.
     */
    public boolean resumeAfterSeek;
    /**
     * List position of the marker most recently found by nextMarkerAfter.
     * PlaybackState.updateMarkers compares the first dirty marker's position with it.
     */
    public int nextMarkerIndex;
    
    public PreprocessorInterface preprocessor;
    public AudioChangeObserverInterface observer;
    
    /**
     * Becomes true on the first preprocessor callback and stays true. After that, openFile returns
     * without reading the cache file.
     */
    public boolean lkDone = false;

    /**
     * One-shot listener. Only the first callback marks the plugin's Enhance Dsp Ready parameter as
     * ready, if that parameter exists, and later callbacks do nothing.
     */
    public PreprocessorInterface.LkChangeListener lkListener = new PreprocessorInterface.LkChangeListener() {
        @Override
        public void onLkChangeDone() {
            if (!lkDone) {
                PluginParameter dspReady = pluginParams.get("Enhance Dsp Ready");
                if (dspReady != null) {
                    dspReady.setValue(AudioEnhancerPlugin.EnhanceDspReady.ENHANCE_DSP_READY_YES.ordinal());
                }
                lkDone = true;
            }
        }
    };
    
    /**
     * Thrown by openFile when the cache file does not start with the expected version number. The
     * stream is still closed by the finally block there.
     */
    public class InvalidEnhanceVersionException extends Exception {
        public InvalidEnhanceVersionException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Behaviour shared by both modes. As an inner class it works directly on the controller's
     * fields such as player, markers and playbackLocked. Several callbacks are left empty, so each
     * mode reacts only to what it overrides.
     */
    public class DefaultState implements PlayerControl, PlayerCallbacks.PlayerListener, Player.ViewCallback, CueEvents.CueListener, PostProcessor.PostProcessCallback {
        /**
         * Saved playhead position. suspendPlayback, setMuted(false) and both progress handlers
         * fill it, and reloadSource and restorePlayback seek to it.
         */
        public int currentMarkerIndex;
        public boolean wasPlaying;
        /**
         * Name from the latest onComplete. showFileInfo and saveCopy export markers under it, so
         * it is null until a completion has been reported.
         */
        public String pendingName;
        
        @Override
        public void updateMarkers(List<Record> aList) {
        }
        
        @Override
        public void reloadSource() {
            PlaybackEngine engine = (PlaybackEngine) player;
            // The engine is locked while its plugin and source are set again, so both change
            // together. The source goes back to the stored path, or to the URI when no path was
            // set.
            synchronized (engine) {
                engine.setPlugin(engine.plugin);
                String path = engine.path;
                if (path == null) {
                    engine.setUri(engine.uri);
                } else {
                    engine.setPath(path);
                }
            }
            ((PlayheadUpdater) selectionTracker).start();
            ((PlaybackEngine) player).seekTo(currentMarkerIndex);
            ((EditController) editHost).enableTabs();
        }

        @Override
        public Slot getEffects() {
            // Pops the slot most recently pushed by setEffectsProcessor and keeps count in step
            // with the list. With count 3 it returns the slot at index 2 and leaves count at 2;
            // with count 0 it returns null and changes nothing.
            SegmentList list = ((MipMapLoader) project).segments;
            int count = list.count;
            Slot slot;
            if (count > 0) {
                count--;
                list.count = count;
                slot = list.segments.get(count);
                list.segments.remove(slot);
            } else {
                slot = null;
            }
            return slot;
        }
        
        @Override
        public void release() {
            PlaybackEngine eng = (PlaybackEngine) player;
            synchronized (eng) {
                eng.state.release();
            }
        }

        @Override
        public void seekTo(long aLong) {
        }
        
        @Override
        public void prepare() {
            // Switches to edit mode. A new EditState replaces the current state and gives the
            // engine the stored playbackLocked as its restart flag. When enhancement is on, it
            // also reads selection and fades from the view to rebuild the gain buffers.
            EditState editState = new EditState();
            state = editState;
            editState.applyLoop();
            
            if (enhanceMode != AudioEnhancerPlugin.AudioEnhancerMode.OFF) {
                state.refreshSelection();
            }
            
            EditUiView view = ((EditController) editHost).view;
            
            view.selectedArea.setVisibility(View.VISIBLE);
            view.fadeInOut.setVisibility(View.VISIBLE);
            PlaybackControls playback = view.loopPanel;
            playback.repeatButton.setVisibility(View.VISIBLE);
            playback.durationText.setVisibility(View.VISIBLE);
            playback.setRepeatState(playback.repeatEnabled);
            // Edit mode uses lock mode 0 and playback mode uses 1 (see pause). The mirrored fade
            // container is shown only in portrait.
            view.editContainer.lockMode = 0;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                view.fadeMirrorContainer.setVisibility(View.VISIBLE);
            }
            view.setRepeat(view.loopPanel.repeatEnabled);
        }

        @Override
        public void onMipMapReady(Grid aGrid) {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new SetMipMapTask(con, aGrid));
        }

        @Override
        public int getStatus() {
            return ((EditController) editHost).getActivityState();
        }

        @Override
        public void updateProgress() {
            EditUiView view = ((EditController) editHost).view;
            view.activity.runOnUiThread(new PlayheadUpdateTask(view));
            if (!playbackLocked) {
                ((EditController) editHost).enableTabs();
            }
        }
        
        @Override
        public boolean allEffectsKeySeven() {
            for (Slot slot : ((MipMapLoader) project).segments.segments) {
                if (slot.key != 7) {
                    return false;
                }
            }
            return true;
        }
        
        @Override
        public void setLooping(boolean aBool) {
            ((AudioExporter) sink).cancelled = aBool;
        }
        
        @Override
        public void pausePlayback() {
            // Does nothing unless the engine is playing. setMuted(false) is dispatched virtually,
            // so in playback mode PlaybackState's override also updates the extent and clears the
            // stop position.
            PlaybackEngine engine = (PlaybackEngine) player;
            if (engine.isPlaying()) {
                setMuted(false);

                EditController con = (EditController) editHost;
                con.enableTabs();
                
                PlaybackControls playback = con.view.loopPanel;
                playback.playButton.setSelected(false);
                playback.playing = false;
            }
        }
        
        @Override
        public void onCancelled() {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new DismissSaveDialogTask(con));
        }
        
        @Override
        public void setMuted(boolean aBool) {
            // true starts the engine under its lock and greys out the first tab strip, switching
            // off clicks on each of its children as well as on the container. false pauses and
            // re-enables the tabs.
            if (aBool) {
                PlaybackEngine engine = (PlaybackEngine) player;
                synchronized(engine) {
                   engine.state.start();
                }
                
                LinearLayout container = (LinearLayout) ((EditController) editHost).view.tabLayout.getChildAt(0);
                container.setEnabled(false);
                container.setAlpha(0.5f);
                
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setClickable(false);
                }
            } else {
                EditController con = (EditController) editHost;
                // The position is kept for a later restore only while the activity paused for an edit.
                if (((EditActivity) con.activity).pausedForEdit) {
                    currentMarkerIndex = ((PlaybackEngine) player).getPosition();
                }
                
                ((PlaybackEngine) player).pause();
                ((EditController) editHost).enableTabs();
            }
        }
        
        @Override
        public void closeEditor() {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new CloseEditorTask(con));
        }

        @Override
        public void setRange(long start, long stop, long fadeInEnd, long fadeOutStart) {
            ((PlaybackEngine) player).setFadeRange(start, stop, fadeInEnd, fadeOutStart);
        }

        @Override
        public void setEnhanced(boolean locked) {
            // Stored as well as passed to the engine, because EditState.applyLoop and the progress
            // handlers read the stored value later.
            playbackLocked = locked;
            ((PlaybackEngine) player).setRestarting(locked);
        }

        @Override
        public boolean isRecording() {
            return ((MipMapLoader) project).segments.count > 0;
        }

        @Override
        public void onCuesLoaded(List<Record> aList) {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new SetMarkersTask(con, aList));
        }

        // Implemented by the concrete states
        public void refreshSelection() {
            throw null;
        }
        
        public void importFromUri(Uri aUri, String aName) {
            // The mipmap build for the URI runs on a new thread while the engine switches to the
            // same URI at once. The given name becomes the loader's base name.
            MipMapLoader loader = (MipMapLoader) project;
            loader.baseName = aName;
            MipMapBuilder bldr = loader.createBuilder();
            new Thread(new MipMapTask(bldr, null, aName, aUri)).start();
            ((PlaybackEngine) player).setUri(aUri);
            ((EditController) editHost).enableTabs();
            ((PlayheadUpdater) selectionTracker).start();
        }
        
        public void importFromPath(String aPath) {
            MipMapLoader loader = (MipMapLoader) project;
            loader.baseName = new File(aPath).getName();
            MipMapBuilder bldr = loader.createBuilder();
            new Thread(new MipMapTask(bldr, aPath, null, null)).start();
            ((PlaybackEngine) player).setPath(aPath);
            ((EditController) editHost).enableTabs();
            ((PlayheadUpdater) selectionTracker).start();
        }

        @Override
        public void saveFile(Uri aUri, List<String> aList, FileConversionBase.BitRate aBit, List<Record> aMarkers, FileConversionBase converter) {
            converter.enhancer = enhancerPlugin;
            sink.processSegments(aUri, aList, aBit, aMarkers, converter);
        }

        @Override
        public void showFileInfo(Uri aUri, String aName, List<Record> aMarkers) {
            EnhanceController saveController = EnhanceController.this;
            // After the export is queued, the markers are written under pendingName, the name from
            // the previous onComplete, not under aName.
            saveController.sink.processSimple(aUri, aName, aMarkers);
            ((MipMapLoader) project).source.exportMarkers(pendingName, aMarkers);
        }

        @Override
        public void saveCopy(Uri aUri, String aName, List<Record> aMarkers) {
            sink.processNewRecording(aUri, aName, aMarkers);
            ((MipMapLoader) project).source.exportMarkers(pendingName, aMarkers);
        }

        @Override
        public void restorePlayback() {
            PlaybackEngine engine = (PlaybackEngine) player;
            synchronized (engine) {
                // Counterpart of suspendPlayback. The engine state is prepared again under the
                // lock and seeks to the saved position. Playback restarts only if it was running
                // when suspended and CollectionChecks.shouldResume agrees; otherwise the play
                // button is shown as stopped.
                engine.state.prepare();
            }
            
            ((PlaybackEngine) player).seekTo(currentMarkerIndex);
            
            if (wasPlaying) {
                if (CollectionChecks.shouldResume()) {
                    setMuted(true);
                } else {
                    EditController con = (EditController) editHost;
                    con.enableTabs();
                    
                    PlaybackControls playback = con.view.loopPanel;    
                    playback.playButton.setSelected(false);
                    playback.playing = false;
                }
            }
        }
        
        @Override
        public void onError() {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new DismissDialogTask(con));
        }
        
        @Override
        public void exportFile(Uri aUri, String aName, FileConversionBase.BitRate aBit, List<Record> aMarkers, FileConversionBase converter) {
            converter.enhancer = enhancerPlugin;
            sink.processExisting(aUri, aName, aBit, aMarkers, converter);
        }
        
        @Override
        public void exportSegments(Uri aUri, List<String> aList, List<Record> aMarkers) {
            sink.processBatch(aUri, aList, aMarkers);
        }
        
        @Override
        public void setSelection(boolean mirror, boolean fadeIn, long fadeInPos, long fadeOutPos) {
        }
        
        @Override
        public void openFile(String aPath) {
        }
        
        @Override
        public void refresh() {
        }
        
        @Override
        public int getProgress() {
            return 0;
        }
        
        @Override
        public void suspendPlayback() {
            PlaybackEngine engine = (PlaybackEngine) player;
            // The position is saved when playing, or when stopped in a state that can resume. A
            // fully stopped engine keeps the earlier saved position, and the engine state is reset
            // only after this read.
            wasPlaying = engine.isPlaying();
            
            if (!wasPlaying) {
                boolean paused;
                synchronized (engine) {
                    paused = engine.state.canResume();
                }
                if (paused) {
                    currentMarkerIndex = ((PlaybackEngine) player).getPosition();
                }
            } else {
                currentMarkerIndex = ((PlaybackEngine) player).getPosition();
            }
            
            synchronized (engine) {
                engine.state.reset();
            }
        }
        
        @Override
        public void reset() {
            ((PlaybackEngine) player).stop();
            ((EditController) editHost).enableTabs();
        }
        
        @Override
        public boolean isPlaying() {
            return ((PlaybackEngine) player).isPlaying();
        }
        
        @Override
        public void setSelectedRange(long startCue, long endCue) {
        }
        
        @Override
        public Player.PlayerState getPlayerState() {
            PlaybackEngine engine = (PlaybackEngine) player;
            synchronized (engine) {
                return engine.state.getState();
            }
        }
        
        @Override
        public void seekToIndex(int i) {
            // Only the upper end is clamped. With durationSec 5000, index 7000 becomes 4999, while
            // a negative index passes through unchanged.
            int min = Math.min(i, durationSec - 1);
            ((PlaybackEngine) player).seekTo(min);
            EditController con = (EditController) editHost;
            con.view.setPlayHeadPosition(min);
            
            // Completes a scrub started by resume; the engine restarts only if resume found it
            // playing.
            if (resumeAfterSeek) {
                PlaybackEngine engine = (PlaybackEngine) player;
                synchronized (engine) {
                    engine.state.start();
                }
                resumeAfterSeek = false;
            }
        }
        
        @Override
        public void onProgress(int aProgress) {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new ProgressUpdateTask(con, aProgress));
        }
        
        @Override
        public void onComplete(Uri aUri, String aName) {
            pendingName = aName;
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new SaveCompleteTask(con, aUri));
        }
        
        @Override
        public boolean isBuffering() {
            EditController con = (EditController) editHost;
            return con.isPlaybackLocked();
        }
        
        @Override
        public void pause() {
            // Switches to playback mode. The new PlaybackState empties both gain buffers and the
            // last extent, then recomputes the extent from the playhead when enhancement is on.
            // The editing controls are hidden and repeat is turned off.
            PlaybackState playing = new PlaybackState();
            state = playing;
            playing.resetGains();
            
            if (enhanceMode != AudioEnhancerPlugin.AudioEnhancerMode.OFF) {
                state.refreshSelection();
            }
            
            EditUiView view = ((EditController) editHost).view;
            view.selectedArea.setVisibility(View.GONE);
            view.fadeInOut.setVisibility(View.GONE);
            PlaybackControls playback = view.loopPanel;
            playback.repeatButton.setVisibility(View.GONE);
            playback.durationText.setVisibility(View.INVISIBLE);
            view.editContainer.lockMode = 1;
            view.fadeMirrorContainer.setVisibility(View.GONE);
            view.setRepeat(false);
        }
        
        @Override
        public void setOutputName(String aName) {
            MarkerProcessor source = ((MipMapLoader) project).source;
            Record start = (Record) source.startMarker;
            Record end = (Record) source.endMarker;
            // Writes nothing unless both start and end markers exist. The start label goes under
            // key 0 and the end label under the end marker's timestamp, so an end at 93,500 gives
            // key 93500.
            if (start != null && end != null) {
                Properties props = new Properties();
                props.setProperty(String.valueOf(0), ((Record) source.startMarker).label);
                props.setProperty(String.valueOf(end.timestamp), ((Record) source.endMarker).label);
                source.writeProperties(aName, props);
            }
        }
        
        @Override
        public void setDuration(long aLong) {
        }
        
        @Override
        public void stop() {
            ((PlaybackEngine) player).stop();
        }
        
        @Override
        public void onStart(String aName) {
            EditUiView view = ((EditController) editHost).view;
            // Path of the cached mipmap for this name: mipmap/<name>.mipmap inside the app files
            // dir. A failed delete, including when no such file exists, is only logged.
            String mipMapPath = new File(view.context.getFilesDir(), "mipmap").getAbsolutePath()
                    + File.separator + aName + ".mipmap";
            if (!new File(mipMapPath).delete()) {
                Log.i("EditUiView", "Could not delete file " + aName);
            }
        }
        
        @Override
        public void setEffectsProcessor(Slot aSlot) {
            SegmentList list = ((MipMapLoader) project).segments;
            // Pushes onto the segment stack that getEffects pops, keeping count equal to the list
            // size.
            list.segments.add(aSlot);
            list.count = list.count + 1;
        }
        
        @Override
        public void onSegmentDone(String aName, int aBit, int cBit) {
            EditController con = (EditController) editHost;
            con.activity.runOnUiThread(new SplitProgressTask(con, aName, aBit, cBit));
        }
        
        @Override
        public void cancel() {
        }
        
        @Override
        public void resume() {
            // First half of a scrub. It records whether the engine was playing and pauses it, so
            // seekToIndex can restart it after the move.
            resumeAfterSeek = ((PlaybackEngine) player).isPlaying();
            if (resumeAfterSeek) {
                ((PlaybackEngine) player).pause();
            }
        }
        
        @Override
        public void onDestroy() {
        }
        
        @Override
        public void setEnhancerMode(AudioEnhancerPlugin.AudioEnhancerMode aMode) {
        }
        
        @Override
        public void setTitle(String aTitle) {
        }
    }
    
    /**
     * Playback mode. While the engine plays, markerIndex holds the marker position that
     * updateProgress pauses and seeks to. The observer is told which marker-bounded extent holds
     * the playhead.
     */
    public class PlaybackState extends DefaultState {
        /**
         * -1 means no stop position. updateProgress turns any value outside 0 to durationSec - 1
         * into 0.
         */
        public int markerIndex;
        
        public PlaybackState() {
            markerIndex = -1;
        }
        
        @Override
        public void updateMarkers(List<Record> aList) {
            // The new list is stored first, so nextMarkerAfter and updateExtent search it.
            markers = aList;
            
            PlaybackEngine engine = (PlaybackEngine) player;
            if (engine.isPlaying()) {
                int index = 0;
                boolean seek = false;
                // Finds the first dirty marker. The assignment inside the condition leaves seek
                // true only when one is found.
                for (Record rec : aList) {
                    if (seek = rec.dirty) {
                        index = aList.indexOf(rec);
                        break;
                    }
                }
                
                // An edit to a marker other than the one playback is heading for leaves the stop
                // position alone. An edit to that marker, or no dirty marker at all, recomputes it
                // from the current position.
                if (seek && index != nextMarkerIndex) {
                    return;
                }
                
                markerIndex = seekToNextMarker(EnhanceController.this, engine.getPosition());
            }
        }
        
        @Override
        public void seekTo(long aPos) {
            updateExtent();
        }
        
        @Override
        public void setMuted(boolean aBool) {
            super.setMuted(aBool);
            
            // The position is read after super.setMuted has started or paused the engine. When
            // playing, it becomes the start of the new fade range.
            int startPos = ((PlaybackEngine) player).getPosition();
            updateExtent();
            
            PlaybackEngine engine = (PlaybackEngine) player;
            if (engine.isPlaying()) {
                markerIndex = seekToNextMarker(EnhanceController.this, startPos);
            } else {
                markerIndex = -1;
            }
        }
        
        @Override
        public void refreshSelection() {
            updateExtent();
        }
        
        /**
         * Finds the marker-bounded extent around the view's playhead and tells the observer only
         * if it changed, ignoring markers with index 1 or 2. With markers at 500, 1,200 and 3,000
         * and the playhead at 1,500, the extent is 1,200 to 3,000. With the playhead at 300 the
         * start is 0, and past the last marker the end is durationSec.
         */
        public final void updateExtent() {
            if (enhanceMode == AudioEnhancerPlugin.AudioEnhancerMode.OFF) {
                return;
            }
            
            int pos = (int) ((EditController) editHost).view.getPlayHeadPosition();
            int extentStart = 0;
            int extentEnd;
            
            List<Integer> sorter = new ArrayList<Integer>();            
            for (Record rec : markers) {
                if (rec.index == 1 || rec.index == 2) {
                    continue;
                }
                
                int stamp = (int) rec.timestamp;
                if (stamp <= pos) {
                    sorter.add(stamp);
                }
            }
            
            if (sorter.size() != 0) {
                Collections.sort(sorter);
                extentStart = sorter.get(sorter.size()-1);
            }
            
            // nextMarkerAfter also updates nextMarkerIndex as a side effect.
            extentEnd = nextMarkerAfter(pos);
            if (extentStart != lastExtentStart || extentEnd != lastExtentEnd) {
                observer.onAudioExtentChange(extentStart, extentEnd);
                lastExtentStart = extentStart;
                lastExtentEnd = extentEnd;
            }
        }
        
        /**
         * With the last extent cleared to 0 and 0, the next updateExtent reports any other extent.
         * Both gain buffers are emptied, true being fade-in and false fade-out as in
         * applyFadeInGain and applyFadeOutGain, and engine restarting is turned off.
         */
        public void resetGains() {
            lastExtentStart = 0;
            lastExtentEnd = 0;
            
            preprocessor.setGainBuffer(false, 0, (float[]) null);
            preprocessor.setGainBuffer(true, 0, (float[]) null);
            
            ((PlaybackEngine) player).setRestarting(false);
        }
        
        @Override
        public void seekToIndex(int i) {
            super.seekToIndex(i);
            updateExtent();
            
            PlaybackEngine engine = (PlaybackEngine) player;
            if (engine.isPlaying()) {
                // The stop position is measured from the requested index i, not from the clamped
                // index used for seeking.
                markerIndex = seekToNextMarker(EnhanceController.this, i);
            } else {
                markerIndex = -1;
            }
        }
        
        @Override
        public void setDuration(long aLong) {
            updateExtent();
        }
        
        @Override
        public void updateProgress() {
            // Posted to the main looper because it moves the playhead view. The steps run in
            // order: pause, seek to the stop position, move the playhead, save it as the saved
            // position and recompute the extent.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PlaybackState.super.updateProgress();
                    
                    PlaybackState subState = PlaybackState.this;
                    // With no stop position (-1), or one at or past durationSec, playback is
                    // parked at 0 instead.
                    if (subState.markerIndex < 0 || subState.markerIndex >= durationSec) {
                        subState.markerIndex = 0;
                    }
                    
                    ((PlaybackEngine) player).pause();
                    PlaybackState subState2 = PlaybackState.this;
                    ((PlaybackEngine) player).seekTo(subState2.markerIndex);
                    PlaybackState subState3 = PlaybackState.this;
                    EditController con = (EditController) editHost;
                    con.view.setPlayHeadPosition((long) subState3.markerIndex);
                    
                    subState3.currentMarkerIndex = subState3.markerIndex;
                    subState3.updateExtent();
                }
            });
        }
    }
    
    /**
     * Edit mode. Selection and fades from the view drive the gain buffers, and the progress
     * callback returns the playhead to the start of the last range set.
     */
    public class EditState extends DefaultState {
        public int selectedPosition;
        
        public EditState() {
        }
        
        @Override
        public void setRange(long start, long stop, long fadeInEnd, long fadeOutStart) {
            super.setRange(start, stop, fadeInEnd, fadeOutStart);
            // Kept so updateProgress can return the playhead to the range start.
            selectedPosition = (int) start;
        }
        
        @Override
        public void refreshSelection() {
            EnhanceController controller = EnhanceController.this;
            controller.selectStart = (int) ((EditController) controller.editHost).view.getSelectedAreaLeftTimeStamp();
            controller.selectEnd = (int) ((EditController) controller.editHost).view.getSelectedAreaRightTimeStamp();
            controller.fadeInPos = (int) ((EditController) controller.editHost).view.getFadeInPos();
            controller.fadeOutPos = (int) ((EditController) controller.editHost).view.getFadeOutPos();
            
            // Turns positions into bucket indices for the gain arrays; a selection from 230 to
            // 1,010 gives buckets 2 to 10.
            controller.selectStartSec = controller.selectStart / 100;
            controller.fadeInSec = controller.fadeInPos / 100;
            controller.fadeOutSec = controller.fadeOutPos / 100;
            controller.selectEndSec = controller.selectEnd / 100;
            
            // Both gain arrays are rebuilt before the observer hears of the new extent.
            controller.applyFadeInGain();
            controller.applyFadeOutGain();
            
            controller.observer.onAudioExtentChange(controller.selectStart, controller.selectEnd);
        }
        
        public void applyLoop() {
            ((PlaybackEngine) player).setRestarting(playbackLocked);
        }
        
        @Override
        public void updateProgress() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EditState.super.updateProgress();
                    
                    // While playback is locked, the engine keeps running and only jumps back to
                    // the range start.
                    if (!playbackLocked) {
                        ((PlaybackEngine) player).pause();
                    }
                    
                    EditState subState = EditState.this;
                    ((PlaybackEngine) player).seekTo(subState.selectedPosition);
                    EditState subState2 = EditState.this;
                    ((EditController) editHost).view.setPlayHeadPosition((long) subState2.selectedPosition);
                    
                    EditState subState3 = EditState.this;
                    subState3.currentMarkerIndex = subState3.selectedPosition;
                    
                }
            });
            
        }
    }

    /**
     * All five collaborators are cast to concrete classes, so passing other implementations fails
     * here with ClassCastException. The controller starts in edit mode.
     */
    public EnhanceController(PlayerCallbacks aController, CueEvents aWaveView, Player aPlayer, SelectionTracker aTracker, PostProcessor aProcessor) {
        this.editHost = aController;
        this.project = aWaveView;
        this.player = aPlayer;
        this.sink = aProcessor;
        this.selectionTracker = aTracker;
        
        ((EditController) this.editHost).player = this;
        ((MipMapLoader) this.project).listener = this;
        // The exporter reports back here and is given the same enhancer, preprocessor and
        // observer, so export and playback share one processing chain.
        AudioExporter exporter = (AudioExporter) aProcessor;
        exporter.listener = this;
        
        EnhanceFactory factory = new EnhanceFactory();
        
        enhancerPlugin = (AudioEnhancerPlugin) factory.getEnhancer();
        preprocessor = factory.getPreprocessor();
        // The one-shot listener marks the DSP parameter ready and stops later cache reads in
        // openFile.
        preprocessor.setLkChangeListener(lkListener);
        
        observer = factory.getAudioChangeObserver();
        if (observer != null) {
            observer.setDataProvider((DataProviderInterface) preprocessor);
        }
        
        List<PluginParameter> params = enhancerPlugin.getParameters();
        // If two parameters share a name, the later one wins.
        for (int i=0; i<params.size(); i++) {
            PluginParameter param = params.get(i);
            pluginParams.put(param.getName(), param);
        }
        
        exporter.enhancer = enhancerPlugin;
        exporter.changeObserver = observer;
        exporter.preprocessor = preprocessor;
        ((PlaybackEngine) player).setPlugin(enhancerPlugin);
        PlaybackEngine engine = (PlaybackEngine) aPlayer;
        // ui is set under the engine's lock, the same lock held around each access to engine.state
        // here.
        synchronized (engine) {
            engine.ui = this;
        }
        
        state = new EditState();
    }
    
    /**
     * Looks for the next marker more than 100 units past aPos, sets the engine range from aPos to
     * it with zero fade arguments, and returns that position. With aPos 400 and markers at 450 and
     * 900, it skips 450 because that is not after 500 and returns 900. With no later marker it
     * returns durationSec.
     */
    public static int seekToNextMarker(EnhanceController controller, int aPos) {
        int value = controller.nextMarkerAfter(aPos + 100);
        ((PlaybackEngine) controller.player).setFadeRange((long) aPos, (long) value, 0L, 0L);
        return value;
    }
    
    @Override
    public void showFileInfo(Uri aUri, String aName, List<Record> aMarkers) {
        state.showFileInfo(aUri, aName, aMarkers);
    }
    
    @Override
    public void reloadSource() {
        state.reloadSource();
    }
    
    @Override
    public Slot getEffects() {
        return state.getEffects();
    }
    
    @Override
    public void release() {
        state.release();
    }
    
    @Override
    public void setSelection(boolean mirror, boolean fadeIn, long aLong, long bLong) {
        // Both positions are always stored. mirror recomputes both fades, otherwise fadeIn
        // recomputes only the fade-in, otherwise only the fade-out is recomputed. The selection
        // buckets from the last refreshSelection or setSelectedRange are reused.
        fadeInPos = (int) aLong;
        fadeOutPos = (int) bLong;
        
        if (mirror) {
            fadeInSec = fadeInPos / 100;
            fadeOutSec = fadeOutPos / 100;
            
            applyFadeInGain();
            applyFadeOutGain();
        } else if (fadeIn) {
            fadeInSec = fadeInPos / 100;
            applyFadeInGain();
        } else {
            fadeOutSec = fadeOutPos / 100;
            applyFadeOutGain();
        }
        
        // The observer is told of the fade change in every branch.
        observer.onFadeChange();
    }
    
    /**
     * Tries the cached preprocessor data first, and returns at once once lkDone is set. A readFrom
     * result of 0 leads only to a selection refresh. Any other result rebuilds the data from audio
     * and rewrites the file at the same path.
     */
    @Override
    public void openFile(String aPath) throws IOException, InvalidEnhanceVersionException {
        if (lkDone) {
            return;
        }
        sourcePath = aPath;
        // The stream is closed in finally, so a wrong version or a read error still releases the
        // file.
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(aPath)));
        int readResult;
        try {
            // Enhance file format version
            if (stream.readInt() != 1002) {
                throw new InvalidEnhanceVersionException("Invalid enhance version found");
            }
            readResult = preprocessor.readFrom(stream);
        } finally {
            stream.close();
        }
        if (readResult == 0) {
            state.refreshSelection();
        } else {
            // loadAndEnhance reads audio from sourceUri or overridePath; aPath only names the
            // cache file it writes afterwards.
            loadAndEnhance(aPath);
        }
    }
    
    @Override
    public void updateMarkers(List<Record> aList) {
        state.updateMarkers(aList);
    }
    
    @Override
    public void prepare() {
        state.prepare();
    }
    
    @Override
    public void onMipMapReady(Grid aGrid) {
        // A new grid resets enhancement to OFF and sets durationSec from the grid height before
        // the UI receives it.
        setEnhancerMode(AudioEnhancerPlugin.AudioEnhancerMode.OFF);
        durationSec = aGrid.height;
        state.onMipMapReady(aGrid);
    }
    
    @Override
    public int getStatus() {
        return ((EditController) editHost).getActivityState();
    }
    
    @Override
    public boolean allEffectsKeySeven() {
        return state.allEffectsKeySeven();
    }
    
    @Override
    public void setLooping(boolean aBool) {
        ((AudioExporter) sink).cancelled = aBool;
    }
    
    @Override
    public void pausePlayback() {
        state.pausePlayback();
    }
    
    @Override
    public void seekTo(long aLong) {
        state.seekTo(aLong);
    }
    
    @Override
    public void closeEditor() {
        state.closeEditor();
    }
    
    @Override
    public void setMuted(boolean aBool) {
        state.setMuted(aBool);
    }
    
    @Override
    public void refresh() {
        ((EditActivity) ((EditController) editHost).activity).onStopped();
    }
    
    @Override
    public void onCancelled() {
        state.onCancelled();
    }
    
    @Override
    public void setEnhanced(boolean locked) {
        state.setEnhanced(locked);
    }
    
    @Override
    public boolean isRecording() {
        return state.isRecording();
    }
    
    @Override
    public void setRange(long start, long stop, long fadeInEnd, long fadeOutStart) {
        state.setRange(start, stop, fadeInEnd, fadeOutStart);
    }
    
    @Override
    public void onCuesLoaded(List<Record> aList) {
        // Stored before the state sees the list, so later marker searches have data.
        markers = aList;
        state.onCuesLoaded(aList);
    }
    
    /**
     * Builds one gain per 100-unit bucket, from the selection-start bucket to the fade-in-end
     * bucket, measured at each bucket's midpoint. fadeInSec must be at least selectStartSec - 1,
     * or the array size is negative and creating the array throws.
     */
    public final void applyFadeInGain() {
        float[] gains = new float[fadeInSec - selectStartSec + 1];
        
        int pos;
        for (int sec=0; sec<gains.length; sec++) {
            // With selectStart 230 and fadeInPos 480, buckets 2 to 4 have midpoints 250, 350 and
            // 450. All three lie inside the ramp, so the gains come from positionToGain(20, 250),
            // (120, 250) and (220, 250).
            pos = (sec + selectStartSec) * 100 + 50;
            // A midpoint before the selection start is silent, and one after the fade-in end gets
            // full gain. With selectStart 260, the first midpoint 250 gets 0.
            if (pos < selectStart) {
                gains[sec] = 0f;
            } else if (pos > fadeInPos) {
                gains[sec] = 1f;
            } else {
                gains[sec] = GainUtils.positionToGain(pos - selectStart, fadeInPos - selectStart);
            }
        }
        
        preprocessor.setGainBuffer(true, gains.length, gains);
    }
    
    /**
     * Mirror of applyFadeInGain, from the fade-out-start bucket to the selection-end bucket.
     * Midpoints before fadeOutPos get full gain, those after selectEnd get silence, and those in
     * between follow the inverse ramp.
     */
    public final void applyFadeOutGain() {
        float[] gains = new float[selectEndSec - fadeOutSec + 1];
        
        int pos;
        for (int sec=0; sec<gains.length; sec++) {
            // With fadeOutPos 820 and selectEnd 1,010, buckets 8 to 10 have midpoints 850, 950 and
            // 1,050. The first two use inversePositionToGain(30, 190) and (130, 190), and 1,050 is
            // past the end, so it gets 0.
            pos = (sec + fadeOutSec) * 100 + 50;
            if (pos < fadeOutPos) {
                gains[sec] = 1f;
            } else if (pos > selectEnd) {
                gains[sec] = 0f;
            } else {
                gains[sec] = GainUtils.inversePositionToGain(pos - fadeOutPos, selectEnd - fadeOutPos);
            }
        }
        
        preprocessor.setGainBuffer(false, gains.length, gains);
    }

    /**
     * Streams the source through a reset preprocessor in chunks and updates progressPercent, then
     * writes the cache file to aPath and refreshes the selection. It stops early on cancel or when
     * the file returns no more samples. A cancel skips both the save and the refresh; a failed
     * save skips the refresh.
     */
    public final void loadAndEnhance(String aPath) throws IOException {
        sourcePath = aPath;
        cancelled = false;
        
        int totalSamples;
        int sampleRate = 0;
        int channels;
        
        long bytesRead = 0L;
        int bytesToRead;
        
        float[] buffer;
        int samplesRead;
        
        try {
            if (overridePath == null) {
                audioFile = AudioFile.fromUri(sourceUri);
            } else {
                audioFile = AudioFile.fromPath(overridePath);
            }
            
            audioFile.open();
            sampleRate = audioFile.getSampleRate();
            channels = audioFile.getChannels();
        } catch (IOException err) {
            err.getMessage();
            throw err;
        }
        
        preprocessor.reset();
        preprocessor.sampleRate(sampleRate);
        preprocessor.numChannels(channels);
        
        // Samples per thousandth of a second across all channels, with the integer division done
        // first. 44,100 Hz stereo gives 44 * 2 = 88, so each read asks for 100 * 88 = 8,800
        // floats.
        totalSamples = sampleRate / 1000 * channels;
        
        // Expected total sample count, computed in long. durationSec 60,000 at 44,100 Hz stereo
        // gives 60,000 * 44,100 * 2 / 1,000 = 5,292,000.
        long totalSamples2 = (long) durationSec * sampleRate * channels / 1000;
        
        bytesToRead = 100 * totalSamples;
        buffer = new float[bytesToRead];
        
        while (bytesRead < totalSamples2 && !cancelled) {
            samplesRead = audioFile.read(buffer, 0, bytesToRead);
            // At end of data the preprocessor still gets one call with zero samples before the
            // loop ends.
            if (samplesRead <= 0) {
                preprocessor.processAudio(buffer, 0);
                break;
            }
            preprocessor.processAudio(buffer, samplesRead);
            bytesRead += samplesRead;
            // Continuing the example, after the first 8,800 samples this is 8,800 / 5,292,000 *
            // 100, about 0.17, which truncates to 0.
            progressPercent = (int) ((float) bytesRead / totalSamples2 * 100.0f);
        }
        
        if (!cancelled) {
            try {
                saveEnhanceFile();
            } catch (IOException err) {
                err.printStackTrace();
                cancelled = true;
            }
        }
        
        // Also skipped when saveEnhanceFile failed, because that sets cancelled.
        if (!cancelled) {
            state.refreshSelection();
        }
    }
    
    @Override
    public void saveFile(Uri aUri, List<String> aList, FileConversionBase.BitRate aBit, List<Record> aMarkers, FileConversionBase converter) {
        converter.enhancer = enhancerPlugin;
        state.saveFile(aUri, aList, aBit, aMarkers, converter);
    }
    
    /**
     * Returns the smallest timestamp strictly greater than aPos among markers whose index is
     * neither 1 nor 2, and records in nextMarkerIndex where that marker sits in the list. Markers
     * at 500, 1,200 and 3,000 with aPos 1,200 give 3,000. With no later marker it returns
     * durationSec and leaves nextMarkerIndex unchanged.
     */
    public final int nextMarkerAfter(int aPos) {
        List<Integer> sorter = new ArrayList<Integer>();
        for (Record rec : markers) {
            if (rec.index != 1 && rec.index != 2) {
                sorter.add((int) rec.timestamp);
            }
        }
        
        Collections.sort(sorter);
        for (int i : sorter) {
            if (i > aPos) {
                // This pass scans all markers, so when two share the timestamp the earlier list
                // entry is recorded, even one with index 1 or 2.
                for (Record rec : markers) {
                    if (rec.timestamp == i) {
                        nextMarkerIndex = markers.indexOf(rec);
                        break;
                    }
                }
                return i;
            }
        }
        
        return durationSec;
    }
    
    @Override
    public void saveCopy(Uri aUri, String aName, List<Record> aMarkers) {
        state.saveCopy(aUri, aName, aMarkers);
    }
    
    /**
     * Loads the new source through the current state and stores its URI for later loadAndEnhance
     * calls. It clears only the stored playbackLocked flag, not the engine's.
     */
    public void openSource(Uri aUri, String aName) {
        state.importFromUri(aUri, aName);
        sourceUri = aUri;
        playbackLocked = false;
    }
    
    @Override
    public void restorePlayback() {
        state.restorePlayback();
    }
    
    /**
     * Writes the version number and then the preprocessor data to sourcePath. A non-zero writeTo
     * result deletes the file just written and sets cancelled.
     */
    public final void saveEnhanceFile() throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sourcePath)));
        int writeResult;
        try {
            // Must match the value openFile checks.
            out.writeInt(1002);
            writeResult = preprocessor.writeTo(out);
        } finally {
            out.close();
        }
        
        if (writeResult == 0) {
            return;
        }
        
        File savedFile = new File(sourcePath);
        if (savedFile.exists()) {
            savedFile.delete();
        }
        
        cancelled = true;
    }
    
    @Override
    public void onError() {
        state.onError();
    }
    
    @Override
    public void exportFile(Uri aUri, String aName, FileConversionBase.BitRate aBit, List<Record> aMarkers, FileConversionBase converter) {
        converter.enhancer = enhancerPlugin;
        state.exportFile(aUri, aName, aBit, aMarkers, converter);
    }
    
    @Override
    public void exportSegments(Uri aUri, List<String> aList, List<Record> aMarkers) {
        state.exportSegments(aUri, aList, aMarkers);
    }
    
    @Override
    public int getProgress() {
        return progressPercent;
    }
    
    @Override
    public void suspendPlayback() {
        state.suspendPlayback();
    }
    
    @Override
    public void reset() {
        state.reset();
    }
    
    @Override
    public boolean isPlaying() {
        return state.isPlaying();
    }
    
    /**
     * Updates the selection and fade buckets and tells the observer, rereading the fade positions
     * from the view. Unlike refreshSelection, it does not rebuild the gain buffers.
     */
    @Override
    public void setSelectedRange(long startCue, long endCue) {
        selectStart = (int) startCue;
        selectEnd = (int) endCue;
        
        fadeInPos = (int) ((EditController) editHost).view.getFadeInPos();
        fadeOutPos = (int) ((EditController) editHost).view.getFadeOutPos();
        
        selectStartSec = selectStart / 100;
        fadeInSec = fadeInPos / 100;
        fadeOutSec = fadeOutPos / 100;
        selectEndSec = selectEnd / 100;
        
        observer.onAudioExtentChange(selectStart, selectEnd);
    }
    
    @Override
    public Player.PlayerState getPlayerState() {
        return state.getPlayerState();
    }
    
    @Override
    public void seekToIndex(int i) {
        this.state.seekToIndex(i);
    }
    
    @Override
    public void onProgress(int aProgress) {
        this.state.onProgress(aProgress);
    }
    
    @Override
    public void onComplete(Uri aUri, String aName) {
        state.onComplete(aUri, aName);
    }
    
    @Override
    public boolean isBuffering() {
        return ((EditController) editHost).isPlaybackLocked();
    }
    
    @Override
    public void onDestroy() {
        preprocessor.onDestroy();
    }
    
    @Override
    public void pause() {
        state.pause();
    }
    
    /**
     * Sends the mode to this controller, to the plugin's Enhance Mode parameter when present, and
     * to the exporter, so playback and export use the same setting.
     */
    @Override
    public void setEnhancerMode(AudioEnhancerPlugin.AudioEnhancerMode aMode) {
        enhanceMode = aMode;

        PluginParameter mode = pluginParams.get("Enhance Mode");
        if (mode != null) {
            mode.setValue(aMode.ordinal());
        }
        ((AudioExporter) sink).enhancerMode = aMode;
    }
    
    @Override
    public void setOutputName(String aName) {
        state.setOutputName(aName);
    }
    
    @Override
    public void setDuration(long aLong) {
        state.setDuration(aLong);
    }
    
    @Override
    public void stop() {
        ((PlaybackEngine) player).stop();
    }
    
    @Override
    public void onStart(String aName) {
        state.onStart(aName);
    }
    
    @Override
    public void setEffectsProcessor(Slot aSlot) {
        state.setEffectsProcessor(aSlot);
    }
    
    @Override
    public void onSegmentDone(String aName, int aBit, int cBit) {
        this.state.onSegmentDone(aName, aBit, cBit);
    }
    
    /**
     * Sets the flag the loadAndEnhance loop polls, so the loop stops before its next read and the
     * cache save and selection refresh are skipped.
     */
    @Override
    public void cancel() {
        progressPercent = 0;
        cancelled = true;
    }
    
    @Override
    public void resume() {
        state.resume();
    }
    
    @Override
    public void updateProgress() {
        state.updateProgress();
    }
    
    /**
     * Runs loadAndEnhance for aPath on a new thread. An IOException ends the thread without any
     * report to the caller.
     */
    @Override
    public void setTitle(final String aPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAndEnhance(aPath);
                } catch (IOException err) {
                    err.getMessage();
                }
            }
        }).start();
    }
}
