/*
 * Exercises the My Recordings tab of the started app against rows inserted into the shell's media
 * provider. Each row has a real file of a given size and date under the storage root. setUp adds
 * three recordings to the recordings folder and one to its RecentlyDeleted subfolder. openLibrary
 * sets the migration flag, starts from the splash screen, waits for the expected count and opens
 * tab 2. row and root read back where a row's file lives, relative to that root. The tests cover
 * loading, sorting, delete and recover, search, rename, sharing, the player's waveform and
 * artwork, select mode, the editor's split and the move of old files.
 */
package app.audio2;

import static org.junit.Assert.*;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.MotivShellTest;
import com.galrera.motiv.R;
import com.galrera.motiv.edit.EditActivity;
import com.galrera.motiv.edit.view.EditUiView;
import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;
import stubs.media.ShadowDetachFd;
import com.galrera.motiv.usbaudiolib.ShadowPrimaryOutput;
import com.galrera.motiv.usbaudiolib.TestAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.editor.EditController;
import app.editor.EditToolbar;
import app.editor.MarkerDispatcher;
import artwork.ArtworkCallback;
import stubs.media.MediaStoreProvider;
import stubs.mic.ShadowMicConnection;

/** The My Recordings tab of the started app, on recordings in the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicConnection.class, ShadowDetachFd.class, ShadowPrimaryOutput.class})
public class RecordingFragmentTest {

    // The relative path written to RELATIVE_PATH; the results of row() are compared with paths
    // built from it.
    private static final String FOLDER = "Music/Motiv Recordings";

    private final MotivShellTest shell = new MotivShellTest();
    // The shell's provider, set in setUp; add and row both query and insert through it.
    private MediaStoreProvider store;
    // Kept so tests can follow bravo's file through delete, recover and rename by its unchanged
    // row.
    private Uri bravo;
    private RecordingFragment fragment;

    @Before
    public void setUp() throws IOException {
        shell.bindServices();
        store = shell.media;
        // Newest first by date: alpha, bravo, charlie. Largest first: bravo, charlie, alpha.
        add(FOLDER, "alpha.m4a", "audio/mp4", 300, 100, 5000);
        bravo = add(FOLDER, "bravo.wav", "audio/x-wav", 200, 300, 20000);
        add(FOLDER, "Charlie.flac", "audio/flac", 100, 200, 9000);
        // Deleted names carry @del and a millisecond time before the extension. The date, 50 s, is
        // older than any other row's.
        add(FOLDER + "/RecentlyDeleted", "old@del" + System.currentTimeMillis() + ".wav", "audio/x-wav", 50, 10, 1000);
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    // A recording's file of size bytes (unless it is there), dated date (s), and its row.
    // A frame: the clock moves on, so the layout pass (frames wait for the clock) lifts its
    // barrier and what was posted runs.
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private Uri add(String folder, String name, String mimeType, long date, int size, long durationMs) throws IOException {
        // The file sits at the storage root plus the relative folder, the same place its
        // RELATIVE_PATH names.
        File file = new File(root(), folder + "/" + name);
        file.getParentFile().mkdirs();
        // An existing file is kept, so a WAV written beforehand keeps its audio and only gains a
        // row; size is then ignored.
        if (!file.exists()) {
            Files.write(file.toPath(), new byte[size]);
        }
        // The date is in seconds and setLastModified takes milliseconds, so 300 becomes 300000.
        file.setLastModified(date * 1000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // DURATION is in ms; the item's duration field reads in seconds, so 5000 shows as 5 in the
        // first test.
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // As the media scanner indexes a file that is there: at its own path.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return store.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    // The row's file under the storage root, or null without a row.
    private String row(Uri uri) {
        try (Cursor cursor = store.query(uri, new String[]{"_data"}, null, null, null)) {
            // Drops the root path and its separator. For example, a file at root/Music/Motiv
            // Recordings/bravo.wav comes back as Music/Motiv Recordings/bravo.wav. Without a row,
            // moveToFirst is false and the result is null.
            return cursor.moveToFirst() ? new File(cursor.getString(0)).getPath().substring(root().getPath().length() + 1) : null;
        }
    }

    private File root() {
        // The recording directory lies two levels below the storage root, matching the two
        // segments of FOLDER.
        return MediaStoreUtils.getRecordingDir(shell.app).getParentFile().getParentFile();
    }

    // Starts the app with the move of old files done or not, and opens the My Recordings tab.
    private void openLibrary(boolean migrated, int count) throws InterruptedException {
        // The stored flag is the inverse of migrated: true means the move of old files still has
        // to run at the start.
        PreferenceManager.getDefaultSharedPreferences(shell.app).edit()
                .putBoolean("files_migrated", !migrated).putBoolean("albumart_migrated", false).commit();
        com.galrera.motiv.MotivActivity activity = shell.startFromSplash();
        fragment = activity.recordFragment.myRecordingsFragment;
        // The list loads in the background. count covers the main list only; deleted rows are kept
        // apart.
        await(() -> fragment.recordings != null && fragment.recordings.size() == count);
        activity.recordFragment.tabLayout.getTabAt(2).select();
        frame();
    }

    /** A tap on the list's row at this position, as laid out on screen. */
    private void tapRow(int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_recordings);
        // Measures and lays the list out by hand at 1000 by 2000 so view holders exist; without a
        // layout, findViewHolderForAdapterPosition finds none.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static List<String> names(List<RecordingItem> items) {
        List<String> names = new ArrayList<>();
        for (RecordingItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    // Sets the sort fields directly and sorts the list in place. As the first test's expectations
    // show, type 2 orders by file size.
    private void sortBy(int type, boolean ascending) {
        fragment.sortType = type;
        fragment.sortAscending = ascending;
        fragment.sortRecordings(fragment.recordings);
    }

    private Intent sharedIntent() {
        new FileMenuListener(fragment, R.id.btn_player_options, fragment.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_share));
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual send intent.
        return shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void loadsRecordingsFromMediaStoreAndSortsThem() throws Exception {
        openLibrary(true, 3);
        // Loaded newest first, with the recently deleted one apart.
        assertEquals(List.of("alpha.m4a", "bravo.wav", "Charlie.flac"), names(fragment.recordings));
        assertEquals(1, fragment.deletedRecordings.size());
        assertEquals(5, fragment.recordings.get(0).duration);

        sortBy(2, false);
        // Descending size gives bravo (300), Charlie (200), alpha (100).
        assertEquals(List.of("bravo.wav", "Charlie.flac", "alpha.m4a"), names(fragment.recordings));
        sortBy(2, true);
        assertEquals(List.of("alpha.m4a", "Charlie.flac", "bravo.wav"), names(fragment.recordings));

        // The current recording stays current through a sort; a new one takes its place in order.
        fragment.selectTrack(2);
        RecordingItem current = fragment.currentRecording();
        sortBy(2, false);
        assertSame(current, fragment.currentRecording());
        // Its size of 250 falls between bravo's 300 and Charlie's 200 in descending order, so it
        // lands at index 1.
        RecordingItem added = new RecordingItem(Uri.parse("content://media/external/audio/media/99"), FOLDER, "delta.wav",
                400, "1 MB", 250, "00:03", null, "wav", 3, 0, 0);
        // false adds the item without changing the current one; true also makes it current. Adding
        // the same item twice leaves one copy, so the count is 4.
        fragment.addRecording(added, false);
        assertSame(current, fragment.currentRecording());
        assertEquals(1, fragment.recordings.indexOf(added));
        fragment.addRecording(added, true);
        assertSame(added, fragment.currentRecording());
        assertEquals(4, fragment.recordings.size());
    }

    @Test
    public void deleteMovesToTheDeletedListAndRecoverBringsBack() throws Exception {
        openLibrary(true, 3);
        RecordingItem item = fragment.recordings.get(1);
        // Only shows the confirmation dialog; the positive button does the move.
        fragment.confirmDelete(Collections.singletonList(item), 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonPositive).performClick();

        assertFalse(fragment.movedRecordings.contains(item));
        assertSame(item, fragment.deletedRecordings.get(0));
        // The new name is the old base plus @del and digits, and the row's file moves into
        // RecentlyDeleted.
        assertTrue(item.name.matches("bravo@del\\d+\\.wav"));
        assertEquals(FOLDER + "/RecentlyDeleted/" + item.name, row(bravo));

        // actionMode is set before entering so the mode acts on this fragment. Deleted mode swaps
        // the shown list to deletedRecordings and hides the panel.
        RecordingFragment.DeletedListMode mode = fragment.new DeletedListMode(null);
        fragment.actionMode = mode;
        mode.enterDeletedMode();
        assertSame(fragment.deletedRecordings, fragment.recordings);
        assertTrue(fragment.listAdapter.showingDeleted);
        assertTrue(fragment.panelHidden);

        // A recording named like the deleted one meanwhile makes the recovered one a copy.
        add(FOLDER, "bravo.wav", "audio/x-wav", 500, 1, 1000);
        // Only checked items come back from currentSelection.
        item.selected = true;
        fragment.recoverRecordings(fragment.currentSelection());
        // The recovery's posted work runs on the next frame.
        frame();
        // With the name taken, the recovered file gets " (1)" before its extension, under the same
        // row.
        assertEquals(FOLDER + "/bravo (1).wav", row(bravo));
        // Recovery leaves deleted mode and goes back to the moved list. The item stays checked.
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
        // In deleted mode this removes the row itself, so row finds nothing.
        fragment.deleteRecordings(Collections.singletonList(old), -1);
        assertTrue(fragment.deletedRecordings.isEmpty());
        assertNull(row(old.uri));
    }

    @Test
    public void aDeletedRecordingWithoutAnExtensionSortsLast() throws Exception {
        // A deleted name with no extension. Its date, 60 s, is newer than the other deleted row's
        // 50 s, yet it loads second.
        add(FOLDER + "/RecentlyDeleted", "memo@del" + System.currentTimeMillis(), "audio/x-wav", 60, 10, 1000);
        openLibrary(true, 3);
        assertEquals(2, fragment.deletedRecordings.size());
        assertTrue(fragment.deletedRecordings.get(1).name.startsWith("memo@del"));
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        openLibrary(true, 3);
        // searchActive is set before filtering. "CHAR" matches Charlie.flac despite the different
        // case.
        fragment.searchActive = true;
        fragment.filterRecordings("CHAR");
        assertEquals(List.of("Charlie.flac"), names(fragment.listAdapter.filteredFiles));
        assertEquals(1, fragment.listAdapter.getItemCount());
        // The no-result text shows only when nothing matches.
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
    public void renameRefusesANameInUse() throws Exception {
        openLibrary(true, 3);
        RecordingItem item = fragment.recordings.get(1);
        // A name already in use is refused: the item and its file stay as they were, and a dialog
        // is shown.
        assertFalse(fragment.renameTo(item, "alpha.m4a"));
        assertEquals("bravo.wav", item.name);
        assertEquals(FOLDER + "/bravo.wav", row(bravo));
        assertNotNull(ShadowDialog.getLatestDialog());

        // A free name renames the file on disk under the same row.
        assertTrue(fragment.renameTo(item, "zebra.wav"));
        assertEquals(FOLDER + "/zebra.wav", row(bravo));
        assertEquals("zebra.wav", item.name);
    }

    @Test
    public void actionsAfterARenameApplyToTheRecordingChosenInTheList() throws Exception {
        openLibrary(true, 3);
        // A real click on bravo's laid-out row makes it current.
        tapRow(1);
        RecordingItem item = fragment.currentRecording();
        assertEquals("bravo.wav", item.name);

        assertTrue(fragment.renameTo(item, "birdsong.wav"));
        assertSame(item, fragment.currentRecording());
        // The rename keeps the row, so the share still sends bravo's uri.
        assertEquals(bravo, sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void thePlayerShowsTheWaveformOfTheCurrentRecording() throws Exception {
        // the current recording, alpha.m4a, is an AAC take as the recorder writes it
        Files.copy(getClass().getResourceAsStream("alpha.m4a"), new File(root(), FOLDER + "/alpha.m4a").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        openLibrary(true, 3);
        // The waveform view lives in the player panel, and its maximum is alpha's 5000 ms
        // duration.
        assertEquals(R.id.player_panel, ((View) fragment.waveProgressView.getParent()).getId());
        assertEquals(5000, fragment.waveProgressView.getMax());
        waveform3.WaveformController waveform = (waveform3.WaveformController) fragment.waveProgressView.getController();
        // The waveform decodes in the background; the test waits until it is ready before reading
        // the peaks.
        await(waveform::isReady);
        // peaks scaled to the loudest, which is 1
        assertTrue(waveform.getWaveformData().getChannelData(waveformdata.WaveformData.Channel.MONO).contains(1f));
    }

    // The newest recording, a 4 s WAV, opened with the options' Edit item.
    private EditActivity editNewestTake() throws Exception {
        // 4 s of mono at 8 kHz is 32000 samples. i % 80 * 100 ramps from 0 to 7900 every 80
        // samples.
        short[] samples = new short[4 * 8000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i % 80 * 100);
        }
        TestAudio.writeWav(new File(MediaStoreUtils.getRecordingDir(shell.app), "take.wav"), 8000, 1, samples);
        // Size 0 is ignored because the file exists. Date 400 s makes this the newest row, so it
        // is current, and the library holds 4.
        Uri take = add(FOLDER, "take.wav", "audio/x-wav", 400, 0, 4000);
        openLibrary(true, 4);
        new FileMenuListener(fragment, R.id.btn_player_options, fragment.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_edit));
        Intent edit = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the row's uri as a string, along with the file name.
        assertEquals(take.toString(), edit.getStringExtra("uri"));
        assertEquals("take.wav", edit.getStringExtra("filename"));
        ShadowChoreographer.setPaused(true);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        EditUiView view = ((EditController) editor.editView).view;
        // The editor loads the take in the background; a positive duration means it is ready.
        await(() -> view.duration > 0);
        return editor;
    }

    @Test
    public void aSplitIntoThreeFilesIsReportedWithoutACount() throws Exception {
        // Markers at 1000 and 2500 split the 4000-long take into three parts: 0 to 1000, 1000 to
        // 2500 and 2500 to 4000.
        EditUiView view = ((EditController) editNewestTake().editView).view;
        ((MarkerDispatcher) view.markerModel).onMarkerAdded(null, 1000);
        ((MarkerDispatcher) view.markerModel).onMarkerAdded(null, 2500);
        view.tabLayout.getTabAt(1).select();
        EditToolbar toolbar = view.actionBarController;
        assertTrue(toolbar.onMenuItemClick(toolbar.toolbar.getMenu().findItem(R.id.action_saveAsNew)));
        ((EditText) toolbar.saveDialog.findViewById(R.id.editTextName)).setText("part");
        // The name "part" is entered and confirmed; the split ends when the progress dialog
        // closes.
        toolbar.saveDialog.findViewById(R.id.buttonPositive).performClick();
        await(() -> !toolbar.progressDialog.isShowing());

        // Each of the three part names must exist as a recording.
        assertEquals(3, toolbar.partNames.size());
        for (String part : toolbar.partNames) {
            assertTrue(part, MediaFileUtils.hasRecordingNamed(shell.app, part));
        }
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
        // (?s) lets . match across line breaks, and \b bounds catch any digit run or the words one
        // to four.
        assertFalse(message, message.matches("(?s).*\\b(one|two|three|four|\\d+)\\b.*"));
    }

    @Test
    public void theMoveOfOldRecordingsKeepsTheNamesOfThoseInMediaStore() throws Exception {
        // An old recording that MediaStore does not hold is moved in whole, beside its own file.
        File old = new File(root(), FOLDER + "/delta.wav");
        // One second of silence at 48 kHz with no row added, so MediaStore does not hold it.
        TestAudio.writeWav(old, 48000, 1, new short[48000]);
        // The length is kept to prove later that the moved file arrived whole.
        long length = old.length();
        // With migrated false the move runs, and the count of 4 includes delta.
        openLibrary(false, 4);
        // The flag drops back to false once the move has finished.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(shell.app).getBoolean("files_migrated", true));
        frame();
        // bravo already had a row, so it keeps its name and path.
        assertEquals(FOLDER + "/bravo.wav", row(bravo));
        assertTrue(names(fragment.recordings).containsAll(List.of("alpha.m4a", "bravo.wav", "Charlie.flac")));
        // Matching on delta% finds the moved row whatever name it ends up with.
        try (Cursor moved = store.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                "_display_name LIKE 'delta%'", null, null)) {
            assertTrue(moved.moveToFirst());
            assertEquals(length, new File(moved.getString(0)).length());
        }
    }

    // The artwork the player panel shows, or null.
    private Bitmap shownArt() {
        // While art is shown, the panel's drawable is a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) fragment.albumArtView.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void artworkPickedForATakeIsWrittenIntoItAndShownUntilRemoved() throws Exception {
        File take = new File(MediaStoreUtils.getRecordingDir(shell.app), "take.wav");
        TestAudio.writeWav(take, 8000, 1, new short[8000]);
        // The WAV written just before is kept, and date 400 s makes it the newest, so it becomes
        // current.
        add(FOLDER, "take.wav", "audio/x-wav", 400, 0, 1000);
        openLibrary(true, 4);
        // The image the picker hands back: a small red PNG.
        File image = new File(shell.app.getCacheDir(), "cover.png");
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        new FileMenuListener(fragment, R.id.btn_player_options, fragment.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_add_artwork));
        ShadowActivity activity = shadowOf(fragment.getActivity());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the image back as the picker's result for the pick intent.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        await(() -> shownArt() != null);
        // The panel shows the art the file's tags now hold: the red image, as a JPEG.
        byte[] art = new ArtworkCallback.TagStorage().read(take.getPath());
        // The shown bitmap must equal the art decoded from the file's tags. The red channel may be
        // off by 1 after JPEG encoding.
        assertTrue(BitmapFactory.decodeByteArray(art, 0, art.length).sameAs(shownArt()));
        assertEquals(255, Color.red(shownArt().getPixel(4, 4)), 1);

        new FileMenuListener(fragment, R.id.btn_player_options, fragment.currentRecording())
                .onMenuItemClick(new RoboMenuItem(R.id.action_file_remove_artwork));
        await(() -> shownArt() == null);
        // Removing the art clears it from both the panel and the tags.
        assertNull(new ArtworkCallback.TagStorage().read(take.getPath()));
    }

    @Test
    public void selectModeHidesThePanelAndCountsCheckedRows() throws Exception {
        openLibrary(true, 3);
        fragment.recordings.get(0).selected = true;
        // As the assertions show, false enters select mode and true leaves it.
        fragment.setSelectionMode(false, false);
        assertTrue(fragment.panelHidden);
        // remainingCount counts the checked rows, here 1.
        assertEquals(1, fragment.remainingCount);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, fragment.slidingLayout.getPanelState());
        assertEquals(1, fragment.currentSelection().size());

        fragment.setSelectionMode(true, false);
        // Leaving select mode unchecks the rows and collapses the panel again.
        assertFalse(fragment.recordings.get(0).selected);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, fragment.slidingLayout.getPanelState());
    }

    @Test
    public void aRecordingOpenedFromTheListIsNotCheckedInSelectMode() throws Exception {
        openLibrary(true, 3);
        // Opening bravo from the list does not check it, so nothing is selected.
        tapRow(1);
        fragment.setSelectionMode(false, false);
        assertEquals(0, fragment.remainingCount);
        assertTrue(fragment.currentSelection().isEmpty());
    }

    @Test
    public void shareSendsOneRecordingOrSeveral() throws Exception {
        openLibrary(true, 3);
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
