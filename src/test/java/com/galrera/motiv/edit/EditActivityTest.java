package com.galrera.motiv.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaScannerConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.FadeInOutView;
import com.galrera.motiv.edit.view.MarkedWaveform;
import com.galrera.motiv.edit.view.SelectedAreaView;
import com.galrera.motiv.enhancelib.AudioEnhancerPlugin;
import com.galrera.motiv.usbaudiolib.AudioFile;
import com.galrera.motiv.usbaudiolib.TestAudio;
import stubs.media.ShadowDetachFd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.audio2.FileMenuListener;
import app.audio2.RecordingFragment;
import app.core.MediaStoreUtils;
import app.editor.EditController;
import app.editor.EditToolbar;
import app.editor.MarkerDispatcher;
import app.editor.MarkerListPresenter;
import app.postprocess.EnhanceController;
import app.postprocess.PlaybackEngine;
import app.postprocess.UriPostProcessor;
import app.table.Record;
import stubs.media.MediaStoreProvider;

/**
 * The edit screen as the recordings list opens it: a MediaStore recording is trimmed to a
 * selection and saved as a new file, or enhanced and saved; markers, undo, and the cues and fades
 * that bound the saved and played range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachFd.class)
public class EditActivityTest {

    private static final int LENGTH = 20000;
    private MediaStoreProvider media;
    private short[] samples;
    private EditActivity activity;
    private EditUiView view;
    private EditToolbar toolbar;
    private final MotivShellTest shell = new MotivShellTest();

    // A 20 s recording in the Library, opened in the editor with its Edit item.
    @Before
    public void openEditor() throws Exception {
        shell.bindServices();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        media = shell.media;
        samples = new short[LENGTH / 1000 * 8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i % 80 * 100);
        }
        File take = new File(MediaStoreUtils.getRecordingDir(shell.app), "take.wav");
        TestAudio.writeWav(take, 8000, 1, samples);
        MediaScannerConnection.scanFile(shell.app, new String[]{take.getPath()}, null, null);
        PreferenceManager.getDefaultSharedPreferences(shell.app).edit()
                .putBoolean("files_migrated", false).putBoolean("albumart_migrated", false).commit();
        RecordingFragment library = shell.startFromSplash().recordFragment.myRecordingsFragment;
        await(() -> library.recordings != null && library.recordings.size() == 1);
        new FileMenuListener(library, R.id.btn_player_options, library.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_edit));
        activity = Robolectric.buildActivity(EditActivity.class, shadowOf(library.getActivity()).getNextStartedActivity()).setup().get();
        view = ((EditController) activity.editView).view;
        toolbar = view.actionBarController;
        // The waveform and the cues load on threads of their own.
        await(() -> view.duration > 0 && !view.getMarkerList().isEmpty());
        drawFrame();
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    // Robolectric lays the screen out but never draws it. A device draws it before the next tap,
    // and the edit views take their pixel bounds from their times in onDraw.
    private void drawFrame() {
        android.view.View root = view.getRootView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The selection, ending at this time, saved as "cut" in AAC at 128 kbps. */
    private void saveSelectionInAac(long end) throws Exception {
        toolbar.moveSelection(false, end);
        drawFrame();
        assertTrue(toolbar.onMenuItemClick(toolbar.toolbar.getMenu().findItem(R.id.action_format_128)));
        AlertDialog dialog = (AlertDialog) toolbar.formatDialog;
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("cut");
        dialog.findViewById(R.id.buttonPositive).performClick();
        await(() -> !toolbar.progressDialog.isShowing());
    }

    // Save as new file under name; returns the new row's file, opened.
    private AudioFile saveAsNew(String name) throws Exception {
        drawFrame();
        assertTrue(toolbar.onMenuItemClick(toolbar.toolbar.getMenu().findItem(R.id.action_saveAsNew)));
        AlertDialog dialog = (AlertDialog) toolbar.saveDialog;
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        dialog.findViewById(R.id.buttonPositive).performClick();
        await(() -> !toolbar.progressDialog.isShowing());

        // Published (list queries leave pending rows out) under its name.
        try (Cursor saved = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA},
                "_display_name=?", new String[]{name + ".wav"}, null)) {
            assertTrue(saved.moveToFirst());
            AudioFile file = AudioFile.fromPath(saved.getString(0));
            file.open();
            return file;
        }
    }

    @Test
    public void aTrimmedSelectionSavedAsANewFileHoldsOnlyTheSelection() throws Exception {
        assertEquals(LENGTH, view.duration);
        toolbar.moveSelection(true, 1000);
        toolbar.moveSelection(false, 2500);
        AudioFile cut = saveAsNew("cut");
        // The exporter writes whole blocks of 1024 samples, 128 ms here.
        assertEquals(1500, cut.getAudioLengthMs(), 128);
        cut.close();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSelectionSavedInAacIsAnMp4FileOfTheSelection() throws Exception {
        saveSelectionInAac(5000);

        try (Cursor saved = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DURATION}, "_display_name=?", new String[]{"cut.m4a"}, null)) {
            assertTrue(saved.moveToFirst());
            String file = new String(java.nio.file.Files.readAllBytes(new File(saved.getString(0)).toPath()), "ISO-8859-1");
            assertEquals("ftyp", file.substring(4, 8));
            assertTrue(file.contains("mp4a"));
            assertEquals(5000, saved.getLong(1), 128);
        }
    }

    @Test
    public void anAacSaveEndsAtTheSelectionEnd() throws Exception {
        // At 5200 ms the selection's last block is read just as the encoder has no input free.
        saveSelectionInAac(5200);

        try (Cursor saved = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA},
                "_display_name=?", new String[]{"cut.m4a"}, null)) {
            assertTrue(saved.moveToFirst());
            AudioFile cut = AudioFile.fromPath(saved.getString(0));
            cut.open();
            assertEquals(5200, cut.getAudioLengthMs(), 128);
            cut.close();
        }
    }

    @Test
    public void enhanceAnalysesTheRecordingAndItsStandInKeepsTheSavedAudio() throws Exception {
        view.enhanceSwitch.performClick();
        await(() -> view.enhanceReady);
        // The analysis is kept for the next time, under the enhance file version.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(view.enhancePath, "take.wav.enhance")))) {
            assertEquals(1002, in.readInt());
        }
        view.enhanceHeavyButton.performClick();
        assertEquals(AudioEnhancerPlugin.AudioEnhancerMode.HEAVY, view.enhanceMode);

        AudioFile saved = saveAsNew("enhanced");
        float[] got = new float[samples.length + 1024];
        int n = 0;
        for (int count; (count = saved.read(got, n, 1024)) > 0; ) {
            n += count;
        }
        saved.close();
        assertEquals(samples.length, n, 1024);
        // Away from the default 100 ms fades the audio is the recording's.
        for (int i = 8000; i < 3 * 8000; i += 97) {
            assertEquals("sample " + i, samples[i] / 32768f, got[i], 1e-3f);
        }
    }

    private List<String> markers() {
        List<String> rows = new ArrayList<>();
        for (Record record : view.getMarkerList()) {
            rows.add(record.label + "@" + record.timestamp);
        }
        return rows;
    }

    private void addMarkerAt(long ms) {
        view.setPlayHeadPosition(ms);
        view.addMarkerButton.performClick();
    }

    @Test
    public void markersStaySortedTakeFreeDefaultNumbersAndKeepASecondApart() {
        assertEquals("[Start@0, End@20000]", markers().toString());
        // The play head starts on the start marker, so no marker can be added there.
        assertFalse(view.addMarkerButton.isEnabled());

        addMarkerAt(15000);
        addMarkerAt(5000);
        addMarkerAt(10000);
        assertEquals("[Start@0, Marker 2@5000, Marker 3@10000, Marker 1@15000, End@20000]", markers().toString());
        assertEquals(5, view.markerViews.size());
        assertEquals(10000, view.markerViews.get(2).getTimeStamp());

        // Deleting frees its number for the next marker.
        ((MarkerDispatcher) view.markerModel).onMarkerDeleted(2);
        addMarkerAt(12000);
        assertEquals("[Start@0, Marker 2@5000, Marker 3@12000, Marker 1@15000, End@20000]", markers().toString());

        // Within a second of a marker the add button is off; the split playback stops at the next
        // marker, or at the end.
        view.setPlayHeadPosition(12999);
        assertFalse(view.addMarkerButton.isEnabled());
        view.setPlayHeadPosition(13000);
        assertTrue(view.addMarkerButton.isEnabled());
        EnhanceController enhance = (EnhanceController) activity.editController;
        assertEquals(15000, enhance.nextMarkerAfter(12000));
        assertEquals(LENGTH, enhance.nextMarkerAfter(LENGTH));
    }

    @Test
    public void theHighlightedMarkerRowStaysOnItsMarkerWhenAnEarlierOneIsDeleted() {
        addMarkerAt(5000);
        addMarkerAt(10000);
        MarkerDispatcher markers = (MarkerDispatcher) view.markerModel;
        markers.onMarkerSelected(2);
        markers.onMarkerDeleted(1);
        MarkerListPresenter.MarkerAdapter list = view.markerAdapter.adapter;
        assertEquals(10000, list.markers.get(list.selectedPosition).timestamp);
    }

    @Test
    public void undoTakesBackEachEditInReverseOrder() {
        SelectedAreaView area = view.selectedArea;
        FadeInOutView fade = view.fadeInOut;
        assertFalse(toolbar.undoItem.isEnabled());

        addMarkerAt(10000);
        android.view.View renameButton = new android.view.View(activity);
        renameButton.setTag(1);
        view.markerNameListener.onRenameAction(renameButton, "Intro", null);
        view.contextMenu.setContextMenuListener(view.contextMenuListener);
        view.contextMenu.setType(0);
        view.contextMenu.setMarkerNum(1);
        view.contextMenu.onClick(view.contextMenu);
        assertEquals("[Start@0, End@20000]", markers().toString());

        // A drag of the selection start to 5 s, and of the fade-in from 100 ms to 3 s.
        area.mLeftTime = 5000;
        area.mListener.changeTime(true, 0, LENGTH, 5000, LENGTH, true);
        fade.leftTimeStamp = 3000;
        ((EditUiView.FadeEditListener) view.fadeListener).onFadeChanged(true, 100, LENGTH - 100, 3000, LENGTH - 100, true);
        view.mirrorSwitch.performClick();
        assertTrue(view.fadeMirror);
        assertTrue(toolbar.undoItem.isEnabled());

        toolbar.undo();
        assertFalse(view.fadeMirror);
        toolbar.undo();
        assertEquals(100, (long) fade.leftTimeStamp);
        toolbar.undo();
        assertEquals(0, (long) area.mLeftTime);
        toolbar.undo();
        assertEquals("[Start@0, Intro@10000, End@20000]", markers().toString());
        toolbar.undo();
        assertEquals("[Start@0, Marker 1@10000, End@20000]", markers().toString());
        assertEquals(3, view.markerViews.size());
        toolbar.undo();
        assertEquals("[Start@0, End@20000]", markers().toString());
        assertEquals(2, view.markerViews.size());
        assertFalse(toolbar.undoItem.isEnabled());
    }

    @Test
    public void trimCuesAndFadesBoundTheSavedAndPlayedRange() {
        FadeInOutView fade = view.fadeInOut;
        UriPostProcessor exporter = (UriPostProcessor) activity.resultWaiter;
        toolbar.moveSelection(true, 2000);
        toolbar.moveSelection(false, 8000);
        fade.leftX = fade.timeToX(2500);
        fade.rightX = fade.timeToX(7000);

        exporter.applyCues(toolbar.getTrimCues());
        assertEquals(2000, exporter.startMs, 1);
        assertEquals(8000, exporter.endMs, 1);
        assertEquals(500, exporter.fadeInMs, 2);
        assertEquals(5000, exporter.fadeOutMs, 2);

        // A fade-in stamp before the selection start is held at the start; the player plays the
        // selection with the fade lengths.
        fade.setLeftStamp(1000);
        assertEquals(2000, fade.leftTimeStamp, 1);
        fade.setRightStamp(7000);
        fade.setRepeatMode(false);
        PlaybackEngine engine = (PlaybackEngine) ((EnhanceController) activity.editController).player;
        assertEquals(2000, engine.startMs, 1);
        assertEquals(8000, engine.stopMs, 1);
        assertEquals(0, engine.fadeInMs, 1);
        assertEquals(1000, engine.fadeOutMs, 1);

        // Split parts run from 0 over each marker to the end.
        addMarkerAt(12000);
        List<Long> edges = new ArrayList<>();
        for (Record cue : toolbar.getSplitCues()) {
            edges.add(cue.timestamp);
        }
        assertEquals("[0, 12000, 20000]", edges.toString());
    }

    // One event of a touch on the waveform, a finger at each x.
    private static void touch(MarkedWaveform waveform, long down, long time, int action, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 100;
        }
        waveform.onTouchEvent(MotionEvent.obtain(down, time, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    // Two fingers either side of x 160 moved apart or together, 50 px every 20 ms, and lifted.
    private static void pinch(MarkedWaveform waveform, int fromSpan, int toSpan) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        int second = MotionEvent.ACTION_POINTER_INDEX_MASK & 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(waveform, down, t, MotionEvent.ACTION_DOWN, 160 - fromSpan / 2f);
        touch(waveform, down, t, MotionEvent.ACTION_POINTER_DOWN | second, 160 - fromSpan / 2f, 160 + fromSpan / 2f);
        for (int span = fromSpan; span != toSpan; ) {
            span += fromSpan < toSpan ? 50 : -50;
            touch(waveform, down, t += 20, MotionEvent.ACTION_MOVE, 160 - span / 2f, 160 + span / 2f);
        }
        touch(waveform, down, t += 200, MotionEvent.ACTION_POINTER_UP | second, 160 - toSpan / 2f, 160 + toSpan / 2f);
        touch(waveform, down, t, MotionEvent.ACTION_UP, 160 - toSpan / 2f);
    }

    // A quick swipe of one finger dx px across the waveform, which flings it on.
    private static void swipe(MarkedWaveform waveform, int dx) {
        long t = SystemClock.uptimeMillis();
        touch(waveform, t, t, MotionEvent.ACTION_DOWN, 160);
        touch(waveform, t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx * 2 / 5f);
        touch(waveform, t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx * 4 / 5f);
        touch(waveform, t, t + 30, MotionEvent.ACTION_UP, 160 + dx);
    }

    @Test
    public void aTouchStopsAFlingAndAPinchOverAFlingDoesNotHoldUpTheScreen() throws Exception {
        MarkedWaveform waveform = view.waveform;
        // Spread apart, the waveform zooms in all the way, wider than the screen.
        pinch(waveform, 200, 400);
        assertEquals(0, waveform.zoomLevel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // A pinch begun on a running fling is over at once; scrolls wait 300 ms more. (The fling
        // steps 40 ms apart on a thread of its own.)
        swipe(waveform, -50);
        int swiped = waveform.getScrollX();
        await(() -> waveform.getScrollX() > swiped);
        long start = System.nanoTime();
        pinch(waveform, 200, 250);
        long took = (System.nanoTime() - start) / 1000000;
        assertTrue(took + " ms", took < 300);
        assertTrue(waveform.scaling);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(waveform.scaling);

        // A finger put down on a running fling holds the waveform where it is.
        swipe(waveform, 50);
        int back = waveform.getScrollX();
        await(() -> waveform.getScrollX() < back);
        touch(waveform, SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int held = waveform.getScrollX();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, waveform.getScrollX());
    }

    @Test
    public void aPinchInBeforeTheWaveformHasLoadedIsIgnored() {
        // A waveform as it is before its mip map is set.
        MarkedWaveform waveform = new MarkedWaveform(activity, null);
        pinch(waveform, 300, 200);
        assertEquals(0, waveform.zoomLevel);
    }
}
