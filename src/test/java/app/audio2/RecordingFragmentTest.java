package app.audio2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.galrera.motiv.R;
import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordingFragmentTest {

    private static final String FOLDER = "Music/Motiv Recordings";

    private MediaStoreProvider store;
    private Uri bravo;
    private RecordingFragment fragment;

    @Before
    public void setUp() throws Exception {
        store = MediaStoreProvider.install();
        // The move of old files into MediaStore is done.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("files_migrated", false).putBoolean("albumart_migrated", false).commit();
        // Newest first by date: alpha, bravo, charlie. Largest first: bravo, charlie, alpha.
        add(FOLDER, "alpha.m4a", "audio/mp4", 300, 100, 5000);
        bravo = add(FOLDER, "bravo.wav", "audio/x-wav", 200, 300, 20000);
        add(FOLDER, "Charlie.flac", "audio/flac", 100, 200, 9000);
        add(FOLDER + "/RecentlyDeleted", "old@del" + System.currentTimeMillis() + ".wav", "audio/x-wav", 50, 10, 1000);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.create().start().get();
        fragment = new RecordingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list loads in the background.
        for (int i = 0; i < 1000 && fragment.movedRecordings.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // A published recording: its file (size bytes, modified at date in s), then its row.
    private Uri add(String folder, String name, String mimeType, long date, long size, long durationMs)
            throws IOException {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        File file = new File(root, folder + "/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(date * 1000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        return store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    // Folder and name of the row, or null without one.
    private String row(Uri uri) {
        try (Cursor cursor = store.query(uri, new String[]{"relative_path", "_display_name"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) + cursor.getString(1) : null;
        }
    }

    private static List<String> names(List<RecordingItem> items) {
        List<String> names = new ArrayList<>();
        for (RecordingItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    private void sortBy(int type, boolean ascending) {
        fragment.sortType = type;
        fragment.sortAscending = ascending;
        fragment.sortRecordings(fragment.recordings);
    }

    @Test
    public void loadsRecordingsFromMediaStoreAndSortsThem() {
        // Loaded newest first, with the recently deleted one apart.
        assertEquals(List.of("alpha.m4a", "bravo.wav", "Charlie.flac"), names(fragment.recordings));
        assertEquals(1, fragment.deletedRecordings.size());
        assertEquals(5, fragment.recordings.get(0).duration);

        // Names compare case-sensitively.
        sortBy(1, true);
        assertEquals(List.of("Charlie.flac", "alpha.m4a", "bravo.wav"), names(fragment.recordings));
        sortBy(1, false);
        assertEquals(List.of("bravo.wav", "alpha.m4a", "Charlie.flac"), names(fragment.recordings));
        sortBy(2, false);
        assertEquals(List.of("bravo.wav", "Charlie.flac", "alpha.m4a"), names(fragment.recordings));
        sortBy(2, true);
        assertEquals(List.of("alpha.m4a", "Charlie.flac", "bravo.wav"), names(fragment.recordings));
        sortBy(0, true);
        assertEquals(List.of("Charlie.flac", "bravo.wav", "alpha.m4a"), names(fragment.recordings));
        // Format order is fixed: aac (m4a), flac, wav.
        sortBy(3, false);
        assertEquals(List.of("alpha.m4a", "Charlie.flac", "bravo.wav"), names(fragment.recordings));

        // The current recording stays current through a sort; a new one takes its place in order.
        fragment.currentIndex = 2;
        RecordingItem current = fragment.currentRecording();
        sortBy(2, false);
        assertSame(current, fragment.currentRecording());
        RecordingItem added = new RecordingItem(Uri.parse("content://media/external/audio/media/99"), FOLDER, "delta.wav",
                400, "1 MB", 250, "00:03", null, "wav", 3, 0, 0);
        fragment.addRecording(added, false);
        assertSame(current, fragment.currentRecording());
        assertEquals(1, fragment.recordings.indexOf(added));
        fragment.addRecording(added, true);
        assertSame(added, fragment.currentRecording());
        assertEquals(4, fragment.recordings.size());
    }

    // Named without "RecentlyDeleted": Robolectric names the storage folders after the test.
    @Test
    public void deleteMovesToTheDeletedFolderAndRecoverBringsBack() throws IOException {
        RecordingItem item = fragment.recordings.get(1);
        fragment.confirmDelete(Collections.singletonList(item), 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonPositive).performClick();

        assertFalse(fragment.movedRecordings.contains(item));
        assertSame(item, fragment.deletedRecordings.get(0));
        assertTrue(item.name.matches("bravo@del\\d+\\.wav"));
        assertEquals(FOLDER + "/RecentlyDeleted/" + item.name, row(bravo));

        RecordingFragment.DeletedListMode mode = fragment.new DeletedListMode(null);
        fragment.actionMode = mode;
        mode.enterDeletedMode();
        assertSame(fragment.deletedRecordings, fragment.recordings);
        assertTrue(fragment.listAdapter.showingDeleted);
        assertTrue(fragment.panelHidden);

        // A recording named like the deleted one meanwhile makes the recovered one a copy.
        add(FOLDER, "bravo.wav", "audio/x-wav", 500, 1, 1000);
        item.selected = true;
        fragment.recoverRecordings(fragment.currentSelection());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FOLDER + "/bravo (1).wav", row(bravo));
        assertSame(fragment.movedRecordings, fragment.recordings);
        assertTrue(fragment.recordings.contains(item));
        assertFalse(fragment.deletedRecordings.contains(item));
        assertFalse(fragment.listAdapter.showingDeleted);
        assertTrue(item.selected);

        // On the recently deleted list a delete is for good.
        mode = fragment.new DeletedListMode(null);
        fragment.actionMode = mode;
        mode.enterDeletedMode();
        RecordingItem old = fragment.deletedRecordings.get(0);
        fragment.deleteRecordings(Collections.singletonList(old), -1);
        assertTrue(fragment.deletedRecordings.isEmpty());
        assertNull(row(old.uri));
    }

    @Test
    public void searchFiltersByNameIgnoringCase() {
        fragment.searchActive = true;
        fragment.filterRecordings("CHAR");
        assertEquals(List.of("Charlie.flac"), names(fragment.listAdapter.filteredFiles));
        assertEquals(1, fragment.listAdapter.getItemCount());
        assertEquals(View.GONE, fragment.noResultText.getVisibility());

        fragment.filterRecordings("zulu");
        assertEquals(0, fragment.listAdapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.noResultText.getVisibility());

        fragment.resetSearch();
        assertFalse(fragment.listAdapter.filtering);
        assertEquals(View.GONE, fragment.noResultText.getVisibility());
        // Three recordings and the recently deleted row.
        assertEquals(4, fragment.listAdapter.getItemCount());
    }

    @Test
    public void renameRefusesANameInUse() {
        RecordingItem item = fragment.recordings.get(1);
        assertFalse(fragment.renameTo(item, "alpha.m4a"));
        assertEquals("bravo.wav", item.name);
        assertEquals(FOLDER + "/bravo.wav", row(bravo));
        assertNotNull(ShadowDialog.getLatestDialog());

        assertTrue(fragment.renameTo(item, "zebra.wav"));
        assertEquals(FOLDER + "/zebra.wav", row(bravo));
        assertEquals("zebra.wav", item.name);
    }

    @Test
    public void selectModeHidesThePanelAndCountsCheckedRows() {
        fragment.recordings.get(0).selected = true;
        fragment.setSelectionMode(false, false);
        assertTrue(fragment.panelHidden);
        assertEquals(1, fragment.remainingCount);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, fragment.slidingLayout.getPanelState());
        assertEquals(1, fragment.currentSelection().size());

        fragment.setSelectionMode(true, false);
        assertFalse(fragment.recordings.get(0).selected);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, fragment.slidingLayout.getPanelState());
    }

    @Test
    public void shareSendsOneRecordingOrSeveral() {
        fragment.shareRecordings(fragment.recordings.subList(1, 2));
        Intent send = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(bravo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/*", send.getType());

        fragment.shareRecordings(fragment.recordings);
        send = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
