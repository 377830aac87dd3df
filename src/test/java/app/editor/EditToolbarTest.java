package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import com.galrera.motiv.R;

import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.edit.view.FadeInOutView;
import com.galrera.motiv.edit.view.SelectedAreaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.host.AudioHost;
import app.postprocess.EnhanceController;
import app.postprocess.PlaybackEngine;
import app.postprocess.UriPostProcessor;
import app.table.Grid;
import app.table.Record;
import app.waveform.MipMapLoader;
import app.waveform.PlayheadUpdater;
import base.HostActivity;

/**
 * The editor as EditActivity joins it (view, controller, enhance controller, loader, engine and
 * exporter), with a 20 s file loaded through the loader. The engine stays in its base state, so
 * no audio device is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class EditToolbarTest {
    private static final int LENGTH = 20000;

    private HostActivity activity;
    private EditController controller;
    private EditUiView view;
    private EditToolbar toolbar;
    private EnhanceController enhance;
    private PlaybackEngine engine;
    private UriPostProcessor exporter;

    @Before
    public void openEditor() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class);
        host.get().setTheme(R.style.AppTheme);
        activity = host.setup().get();
        LinearLayout container = new LinearLayout(activity);
        activity.setContentView(container);
        controller = new EditController(activity, container, new File(activity.getFilesDir(), "take.wav").getPath());
        view = controller.view;
        toolbar = view.actionBarController;

        MipMapLoader loader = new MipMapLoader(activity);
        engine = new PlaybackEngine(new AudioHost(null));
        engine.state = engine.new BaseState();
        exporter = new UriPostProcessor(activity);
        enhance = new EnhanceController(controller, loader, engine, new PlayheadUpdater(), exporter);

        // One peak per 10 ms, as MipMapBuilder builds level 0.
        loader.createBuilder();
        loader.baseName = "take.wav";
        Grid grid = new Grid(1);
        List<Float> peaks = new ArrayList<>();
        for (int i = 0; i < LENGTH / 10; i++) {
            peaks.add(0.5f);
        }
        grid.rows.get(0).cells.add(new Grid.Cell(peaks));
        grid.width = 48000;
        grid.height = LENGTH;
        loader.restore(grid);
        draw();
    }

    // Draws the selection and the fades once, as the screen does: they take their positions and
    // bounds from their times.
    private void draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        view.selectedArea.draw(canvas);
        view.fadeInOut.draw(canvas);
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
        assertEquals(15000, enhance.nextMarkerAfter(12000));
        assertEquals(LENGTH, enhance.nextMarkerAfter(LENGTH));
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
}
