/*
 * Shows the recordings that FileLoader delivers through LoaderManager as two lists, the recordings
 * and the recently deleted ones, and keeps recordings pointing at whichever of the two is on
 * screen, so adding to or removing from recordings changes that list itself. After any change the
 * current ListMode's refresh puts currentIndex back in range and hands both lists to the adapter.
 * Playback goes through one AudioPlayer driven by playState, stopped, seekPosition and
 * pendingSeek, with progressTask reposting itself on the main handler while audio plays. File
 * actions write to MediaStore; the answers to write requests and the image picker come back in
 * onActivityResult, which wakes the background threads waiting on busyLock or on the loader.
 */
package app.audio2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galrera.motiv.R;
import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;
import com.galrera.motiv.playback.waveprogress.view.WaveProgressDelegate;
import com.galrera.motiv.playback.waveprogress.view.WaveProgressView;
import com.galrera.motiv.usbaudiolib.AudioPlayer;

import app.audio.FileConversionBase;
import app.audio.FileConversionLegacy;
import app.core.DialogFactory;
import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.core.ProgressDialog2;
import app.core.TrackComparators;
import app.main.MainTabsFragment;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.TaskRunnable;
import app.postprocess.RecordingImporter;
import artwork.ArtworkCallback;
import analytics2.AmplitudeConverter;
import prefs.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The My Recordings page: the recordings of the MediaStore folder and the recently deleted ones,
 * the player panel that slides up over the list, and the file actions (play, rename, share,
 * convert, artwork, move to Recently Deleted, recover, delete), with sort, search and selection.
 * recordings is the list shown: movedRecordings (the recordings) or deletedRecordings.
 */
public class RecordingFragment extends Fragment implements RecordingListener, FileMigrator.Listener,
        RecordingImporter.ImportHost, View.OnClickListener, AudioPlayer.OnCompletionListener,
        LoaderManager.LoaderCallbacks<ArrayList<RecordingItem>[]> {

    /**
     * The page that holds this fragment; callers cast it to MainTabsFragment.
     */
    public interface RecordingHost {
    }

    /**
     * DEFAULT is the state before anything plays and after stopPlayback; COMPLETED follows
     * onCompletion; releasePlayer turns PLAYING into PAUSED, so a later play resumes from the
     * saved position.
     */
    public enum PlayState {
        DEFAULT,
        PLAYING,
        PAUSED,
        COMPLETED
    }

    // Folders of the recordings and of the recently deleted ones
    private static final String RECORDINGS_FOLDER = "Music/Motiv Recordings";
    /**
     * Resolves to "Music/Motiv Recordings/RecentlyDeleted", a folder inside the recordings folder;
     * moving a row between the two lists is done by rewriting its RELATIVE_PATH to one of these
     * constants.
     */
    private static final String DELETED_FOLDER = RECORDINGS_FOLDER + "/RecentlyDeleted";

    // Request codes of the MediaStore write requests and of the image picker
    private static final int REQUEST_DELETE_ZERO_DURATION = 2001;
    /**
     * REQUEST_RENAME, REQUEST_MOVE and REQUEST_DELETE only travel with MediaStoreUtils writes;
     * onActivityResult reacts to the picker, artwork and zero-duration codes alone.
     */
    private static final int REQUEST_RENAME = 2002;
    private static final int REQUEST_MOVE = 2004;
    private static final int REQUEST_PICK_IMAGE = 2005;
    private static final int REQUEST_DELETE = 2007;
    private static final int REQUEST_ARTWORK = 2009;

    /**
     * Index of the fourth label added in onCreate; sorting by format has a fixed direction, so the
     * header is not clickable and the direction icon is hidden.
     */
    private static final int SORT_FORMAT = 3;
    /**
     * progressTask reposts itself at this interval while audio plays, about five progress updates
     * a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Each use casts it to MainTabsFragment and first checks it for null, so the page works
     * without a host.
     */
    public RecordingHost host;
    public Context context;
    public Resources appResources;
    public SharedPreferences prefs;
    // Message 1 follows the removal of the old artwork when the artwork is changed.
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other message is consumed without action, since handleMessage returns true for
            // all of them.
            if (msg.what == 1) {
                openImagePicker(RecordingFragment.this);
            }
            return true;
        }
    });

    // ---- lists ----
    public ArrayList<RecordingItem> recordings = new ArrayList<>();
    /**
     * Starts as the same list object as recordings, so before the first load both names refer to
     * one list; onLoadFinished replaces both.
     */
    public ArrayList<RecordingItem> movedRecordings = recordings;
    public ArrayList<RecordingItem> deletedRecordings = new ArrayList<>();
    // Recently deleted recordings being recovered; RefreshListRunnable selects them in the list.
    public ArrayList<RecordingItem> selectedDeletedList = new ArrayList<>();
    /**
     * Null until onCreateView runs; ListMode.refresh and the other callers check it before use.
     */
    public FileListAdapter listAdapter;
    public LinearLayoutManager layoutManager;
    /**
     * Starts on the normal list with no selected key; recoverRecordings replaces it with a fresh
     * NormalListMode.
     */
    public ListMode actionMode = new NormalListMode(null);
    /**
     * Index into recordings, whichever list is shown; refresh clamps it to the list, and on an
     * empty list it is left at 0, where ensureSelection is false.
     */
    public int currentIndex;
    // Number of rows checked in select mode
    public int remainingCount;
    public boolean singleSelectMode;
    /**
     * True while the list is moving, set by the scroll listener added in onCreateView.
     */
    public boolean scrolling;
    public boolean openedFromMove;
    public boolean zeroDurationChecked;
    // Select mode hides the player panel; a row click then checks the row.
    public boolean panelHidden;

    // ---- views ----
    public SlidingUpPanelLayout slidingLayout;
    public View regularHeader;
    public View deletedModeBar;
    /**
     * The views below are looked up in onCreateView and stay null before it; the methods that use
     * them check a representative view for null first.
     */
    public TextView sortLabelText;
    public ImageView sortOrderIcon;
    public TextView noResultText;
    public TextView emptyText;
    public View landscapePlayer;
    public TextView playerTitle;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;
    // The waveform of the recording, where the panel's layout has one; it seeks like the seek bar.
    public WaveProgressView waveProgressView;
    public ImageView albumArtView;
    public ImageView playButton;
    public ImageView playButtonSmall;
    public ImageView previousButton;
    public ImageView nextButton;
    public ImageView optionsButton;
    public boolean isLandscapeDetails;

    // ---- sort ----
    public BottomSheetDialog sortSheet;
    public SortOptionAdapter sortAdapter;
    public List<String> sortLabels = new ArrayList<>();
    // Direction each sort type starts in: date newest first, name A to Z, size largest first
    public boolean[] sortOrderDefaults = {false, true, false, false};
    /**
     * Read from the "prefLibrarySortType" preference in onCreate; the direction is not stored, so
     * each start uses the type's default direction.
     */
    public int sortType;
    public boolean sortAscending;

    // ---- search ----
    public SearchView searchView;
    public boolean searchInitialized;
    public boolean searchActive;
    public String searchQuery;

    // ---- player ----
    public AudioPlayer audioPlayer;
    public Uri playbackUri;
    public PlayState playState = PlayState.DEFAULT;
    public boolean playerReady;
    /**
     * Starts true, so the first togglePlayPause creates the player and opens the current recording
     * before starting it.
     */
    public boolean stopped = true;
    public boolean resumePlayback;
    public long durationMs;
    /**
     * Milliseconds where the next opening of a recording starts; pausing and releasePlayer save
     * the player's position here, stopping and completion reset it to 0.
     */
    public int seekPosition;
    /**
     * A seek made while no opened player exists; showRecording uses pendingSeekMs in place of
     * seekPosition once and then clears the flag.
     */
    public boolean pendingSeek;
    // A drag on the waveform is under way.
    public boolean dragging;
    public int pendingSeekMs;
    /**
     * Each run updates the progress views and queues itself again only while playState is PLAYING,
     * so pausing or stopping ends the chain at the next run.
     */
    public final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            new PlayerProgressUpdater(RecordingFragment.this).run();
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    // ---- conversion ----
    public FileConversionBase converter;
    public FileConversionBase.ConversionType convertFormat;
    /**
     * Only the AAC conversion takes this bit rate; the FLAC and WAV paths ignore it.
     */
    public FileConversionBase.BitRate bitRateMode = FileConversionBase.BitRate.BIT_RATE_NOT_APPLICABLE;
    public ArrayList<RecordingItem> pendingConversionList = new ArrayList<>();
    /**
     * Set to 0 when a batch starts and by clearPendingConversion; it is advanced outside the shown
     * methods.
     */
    public int conversionIndex;
    /**
     * While true, startConversion returns at once, so a second batch cannot start over a running
     * one.
     */
    public boolean conversionRunning;
    public ProgressDialog2 progressDialog;
    public PopupMenu formatMenu;
    public boolean formatMenuShowing;

    // ---- artwork and MediaStore write requests ----
    // Background tasks wait on busyLock for the answer to a write request; permissionGranted holds it.
    public final Object busyLock = new Object();
    /**
     * Holds the last answer to an artwork write request: true only for RESULT_OK.
     */
    public boolean permissionGranted;
    /**
     * showRecording holds this monitor while it updates the artwork, so that work cannot
     * interleave with other code that synchronizes on it.
     */
    public final Object progressLock = new Object();
    public boolean pickerPending;
    public ProgressDialog loadingDialog;
    public FileLoader fileLoader;
    /**
     * Keeps startMigration to one background thread per fragment, although every finished load
     * calls it.
     */
    private boolean migrationStarted;

    // Dialogs that only inform; nothing follows their buttons.
    public final DialogFactory.DialogButtonCallback dialogActionListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View view, DialogFactory.FileAction item) {
        }

        @Override
        public void onNegative(View view, DialogFactory.FileAction item) {
        }
    };

    /**
     * What the list shows: the recordings (NormalListMode) or the recently deleted ones
     * (DeletedListMode). selectedKey is the id of the recording kept selected, null for none.
     */
    public abstract class ListMode {
        /**
         * Looked up by id in refresh, so the same recording stays current after the list is
         * reloaded or sorted into a new order.
         */
        public Long selectedKey;

        public ListMode(Long selectedKey) {
            this.selectedKey = selectedKey;
        }

        /**
         * Setting a key refreshes straight away, moving currentIndex to the row with that id.
         */
        public void setSelectedKey(long key) {
            selectedKey = key;
            refresh();
        }

        // Shows the mode's list again, with the recording of selectedKey as the current one.
        public void refresh() {
            // Without a key, or when no row has that id, currentIndex is left as it is and only
            // the clamp below adjusts it.
            if (selectedKey != null) {
                for (int i = 0; i < recordings.size(); i++) {
                    if (recordings.get(i).id == selectedKey) {
                        currentIndex = i;
                        break;
                    }
                }
            }
            // Clamps currentIndex to the shown list: with 5 rows an index of 7 becomes 4; with no
            // rows the adapter's selection is cleared.
            restorePlaybackSelection(RecordingFragment.this, recordings.size());
            if (listAdapter != null) {
                listAdapter.setFiles(recordings);
                listAdapter.setDeletedFiles(deletedRecordings);
            }
            // Updates the empty text, the panel and the previous and next buttons for the shown
            // count.
            updateViewForCount(getRecordingCount());
        }
    }

    public class NormalListMode extends ListMode {
        public NormalListMode(Long selectedKey) {
            super(selectedKey);
        }

        /**
         * Leaves the recently deleted list for the normal list of recordings.
         */
        public void exitNormalMode() {
            // Rows stay checked in select mode on the deleted list; they are cleared so they do
            // not show checked when the deleted list is shown again.
            for (RecordingItem item : deletedRecordings) {
                item.selected = false;
            }
            // recordings has to point at the normal list before setSelectionMode and refresh,
            // since both walk recordings.
            recordings = movedRecordings;
            currentIndex = 0;
            if (listAdapter != null) {
                listAdapter.showingDeleted = false;
                listAdapter.setSelectedPosition(-1);
            }
            showDeletedModeViews(false);
            // Normal mode clears the checks of the normal list's rows and shows the player panel
            // again.
            setSelectionMode(true, true);
            refresh();
            if (host != null) {
                ((MainTabsFragment) host).setTabsVisible(true);
                // Runs after showingDeleted is cleared, because onPrepareOptionsMenu reads that
                // flag to choose the menu items.
                onPrepareOptionsMenu(((MainTabsFragment) host).optionsMenu);
            }
        }
    }

    public class DeletedListMode extends ListMode {
        public DeletedListMode(Long selectedKey) {
            super(selectedKey);
        }

        /**
         * Shows the recently deleted recordings, in select mode: checked rows can be recovered or
         * deleted for good.
         */
        public void enterDeletedMode() {
            // Stopping first rewinds the player to 0, since the current index now points into a
            // different list.
            stopPlayback();
            // Sorted by deletion time whenever the deleted list is shown; the user's sort type
            // applies only to the normal list.
            Collections.sort(deletedRecordings, TrackComparators.byDeletionTime);
            recordings = deletedRecordings;
            currentIndex = 0;
            if (listAdapter != null) {
                listAdapter.showingDeleted = true;
                listAdapter.setSelectedPosition(-1);
            }
            showDeletedModeViews(true);
            // The deleted list always opens in select mode with the panel hidden; remainingCount
            // counts rows that are still checked.
            setSelectionMode(false, true);
            refresh();
            if (host != null) {
                ((MainTabsFragment) host).setTabsVisible(false);
                onPrepareOptionsMenu(((MainTabsFragment) host).optionsMenu);
            }
        }
    }

    // ---- lifecycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is the activity, and it stays null if the fragment is created without one.
        super.onCreate(savedInstanceState);
        context = getActivity();
        appResources = getResources();
        prefs = PreferenceHelper.getPreferences(context);
        sortLabels.add(getString(R.string.sort_by_date));
        sortLabels.add(getString(R.string.sort_by_name));
        sortLabels.add(getString(R.string.sort_by_size));
        sortLabels.add(getString(R.string.sort_by_format));
        sortType = prefs.getInt("prefLibrarySortType", 0);
        // A stored value outside the four labels falls back to 0, sorting by date; this keeps the
        // sortOrderDefaults lookup below in range.
        if (sortType < 0 || sortType >= sortLabels.size()) {
            sortType = 0;
        }
        // With sortType 1 (name) this is true, which sortRecordings turns into A to Z.
        sortAscending = sortOrderDefaults[sortType];
        isLandscapeDetails = MediaStoreUtils.isTablet(context);
        // Registered so imports reach this fragment; onDestroy removes the registration only if it
        // is still this one.
        RecordingImporter.getInstance().host = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_recordings, container, false);
        slidingLayout = root.findViewById(R.id.sliding_layout);
        regularHeader = root.findViewById(R.id.regular_header);
        deletedModeBar = root.findViewById(R.id.deleted_mode_bar);
        sortLabelText = root.findViewById(R.id.txt_sort_label);
        sortOrderIcon = root.findViewById(R.id.img_sort_order);
        noResultText = root.findViewById(R.id.txt_no_result);
        emptyText = root.findViewById(R.id.txt_empty_library);
        landscapePlayer = root.findViewById(R.id.landscape_player);
        playerTitle = root.findViewById(R.id.txt_player_title);
        positionText = root.findViewById(R.id.txt_player_position);
        durationText = root.findViewById(R.id.txt_player_duration);
        seekBar = root.findViewById(R.id.seek_player);
        albumArtView = root.findViewById(R.id.img_album_art);
        playButton = root.findViewById(R.id.btn_player_play);
        playButtonSmall = root.findViewById(R.id.btn_player_play_small);
        previousButton = root.findViewById(R.id.btn_player_previous);
        nextButton = root.findViewById(R.id.btn_player_next);
        optionsButton = root.findViewById(R.id.btn_player_options);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_recordings);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the list object recordings holds now; ListMode.refresh hands it
        // new lists after each change.
        listAdapter = new FileListAdapter(recordings, context, true, this);
        listAdapter.setDeletedFiles(deletedRecordings);
        recyclerView.setAdapter(listAdapter);
        new ItemTouchHelper(new ConditionalSwipeCallback(this, context)).attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Any state other than idle, dragging or settling, counts as scrolling.
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });

        regularHeader.setOnClickListener(this);
        // The header flips the sort direction, which the format sort does not have.
        regularHeader.setClickable(sortType != SORT_FORMAT);
        root.findViewById(R.id.player_header).setOnClickListener(this);
        root.findViewById(R.id.btn_recover).setOnClickListener(this);
        root.findViewById(R.id.btn_delete_selected).setOnClickListener(this);
        playButton.setOnClickListener(this);
        playButtonSmall.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        // The labels follow the drag, but the player seeks only when the finger lifts, so one drag
        // makes one seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateTimeLabels(bar.getMax(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekToProgress();
            }
        });

        waveProgressView = root.findViewById(R.id.wave_progress);
        // Only some panel layouts have a waveform, so everything that uses this view checks it for
        // null.
        if (waveProgressView != null) {
            waveProgressView.setWaveProgressChangeListener(new PlayerFragmentListener(this));
        }

        // The sort sheet lists the sort labels; the choice is stored when it closes.
        View sheetView = inflater.inflate(R.layout.bottom_sheet_dialog, null);
        ((TextView) sheetView.findViewById(R.id.bottom_dialog_title)).setText(getString(R.string.txt_menu_sort));
        sortAdapter = new SortOptionAdapter(this);
        RecyclerView sortList = sheetView.findViewById(R.id.bottom_dialog_recyclerview);
        sortList.setLayoutManager(new LinearLayoutManager(context));
        sortList.setAdapter(sortAdapter);
        sheetView.findViewById(R.id.bottom_dialog_cancel_button).setOnClickListener(new DismissDialogListener(this));
        sortSheet = new BottomSheetDialog(context);
        sortSheet.setContentView(sheetView);
        // sheetView has a parent only after setContentView, so this line must follow it.
        sortSheet.setOnShowListener(new BottomSheetShowListener(this, BottomSheetBehavior.from((View) sheetView.getParent()), sheetView));
        sortSheet.setOnDismissListener(new SortDismissListener(this));

        // Shows the starting sort type and direction, and an empty, stopped player.
        updateSortLabel();
        updateSortIcon();
        resetProgress();
        setPlayButtonsSelected(false);
        // Starts from the empty state: the panel is hidden and the empty text shows until the
        // first load finishes.
        updateViewForCount(0);
        // FileLoader loads when asked to.
        LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad();
        return root;
    }

    @Override
    public void onDestroy() {
        // A newer fragment may already have registered itself; its registration is left in place.
        if (RecordingImporter.getInstance().host == this) {
            RecordingImporter.getInstance().host = null;
        }
        // No rewind, so the position is saved; no UI refresh, since the views are being torn down.
        releasePlayer(false, false);
        super.onDestroy();
    }

    // ---- loading ----

    @Override
    public Loader<ArrayList<RecordingItem>[]> onCreateLoader(int id, Bundle args) {
        // Kept so that onActivityResult can wake the loader's waiting thread with the answer to a
        // delete request.
        fileLoader = new FileLoader(context);
        return fileLoader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<RecordingItem>[]> loader, ArrayList<RecordingItem>[] lists) {
        // Read before the lists are replaced, so a reload keeps showing the same list.
        boolean showingDeleted = listAdapter != null && listAdapter.showingDeleted;
        movedRecordings = lists[0];
        deletedRecordings = lists[1];
        // movedRecordings is not yet the list in recordings here, so sortRecordings keeps no
        // current row; refresh finds it again through selectedKey.
        sortRecordings(movedRecordings);
        Collections.sort(deletedRecordings, TrackComparators.byDeletionTime);
        recordings = showingDeleted ? deletedRecordings : movedRecordings;
        actionMode.refresh();
        // Called after every load; migrationStarted and the two preferences keep it to one run.
        startMigration();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RecordingItem>[]> loader) {
    }

    /**
     * Loads the lists again, once the storage can be read.
     */
    public void onStorageReady(boolean reload) {
        // restartLoader discards the previous loader's data, and forceLoad is needed because
        // FileLoader does not start by itself.
        if (reload && isAdded()) {
            LoaderManager.getInstance(this).restartLoader(0, null, this).forceLoad();
        }
    }

    // Moves the recordings of the old folder into MediaStore, then their artwork, each once.
    private void startMigration() {
        // Both flags default to true, so with neither key stored both the file step and the
        // artwork step run.
        final boolean filesPending = prefs.getBoolean("files_migrated", true);
        final boolean artworkPending = prefs.getBoolean("albumart_migrated", true);
        if (migrationStarted || (!filesPending && !artworkPending)) {
            return;
        }
        migrationStarted = true;
        final FileMigrator migrator = new FileMigrator(context, this);
        // One thread runs the steps in order: audio files first, then their artwork.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (filesPending) {
                    new MigrateAudioTask(migrator).run();
                }
                if (artworkPending) {
                    new MediaTask(RecordingFragment.this, 0).run();
                }
            }
        }).start();
    }

    /**
     * Recordings that MigrateAudioTask moved into the MediaStore folders; called off the UI thread.
     */
    public void onAudioFilesUpdated2(final ArrayList<RecordingItem> items, final boolean recentlyDeleted) {
        // The list changes go to the UI thread, where every other change to these lists is made.
        postToUi(new Runnable() {
            @Override
            public void run() {
                for (RecordingItem item : items) {
                    putRecording(item, recentlyDeleted);
                }
                actionMode.refresh();
            }
        });
    }

    /**
     * A recording that FileMigrator copied into MediaStore; called off the UI thread.
     */
    public void onAudioFileCopied2(final RecordingItem item, final boolean recentlyDeleted) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                putRecording(item, recentlyDeleted);
                actionMode.refresh();
            }
        });
    }

    private void postToUi(Runnable task) {
        Activity activity = getActivity();
        // Without an activity the fragment is detached and the update is dropped; the next load
        // picks up the moved files.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    // Adds the item to its list in sort order, in place of an entry for the same row.
    private void putRecording(RecordingItem item, boolean recentlyDeleted) {
        // A row with the same id is replaced, not duplicated, so an item reported twice shows
        // once; an unknown id is simply added.
        ArrayList<RecordingItem> list = recentlyDeleted ? deletedRecordings : movedRecordings;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == item.id) {
                list.remove(i);
                break;
            }
        }
        list.add(item);
        // Each list is resorted in its own order: deletion time for the deleted list, the user's
        // sort for the other.
        if (recentlyDeleted) {
            Collections.sort(deletedRecordings, TrackComparators.byDeletionTime);
        } else {
            sortRecordings(movedRecordings);
        }
    }

    /**
     * Adds a new recording to the list in sort order. With makeCurrent it becomes the current
     * recording; otherwise the current one stays current.
     */
    public void addRecording(RecordingItem item, boolean makeCurrent) {
        if (item == null) {
            return;
        }
        // Taken before putRecording, which resorts the list and can move the current row.
        RecordingItem current = currentRecording();
        putRecording(item, false);
        // Only on the normal list; on the deleted list the new row is added to movedRecordings
        // without changing the selection.
        if (recordings == movedRecordings) {
            // If the new item replaced the current row by id, the old object is gone and indexOf
            // gives -1, which becomes 0 below.
            int index = recordings.indexOf(makeCurrent || current == null ? item : current);
            currentIndex = Math.max(index, 0);
            // The list cannot be empty here, because putRecording has just added the item.
            actionMode.selectedKey = recordings.get(currentIndex).id;
        }
        actionMode.refresh();
        // selectTrack also scrolls the list to the new row and updates the previous and next
        // buttons.
        if (makeCurrent && listAdapter != null && !listAdapter.showingDeleted) {
            selectTrack(currentIndex);
        }
    }

    public int getRecordingCount() {
        return recordings.size();
    }

    /**
     * The empty text shows when there is no recording and no search.
     */
    public void updateViewForCount(int count) {
        if (emptyText != null) {
            // During a search an empty result does not show the empty-library text.
            emptyText.setVisibility(count == 0 && !searchActive ? View.VISIBLE : View.GONE);
        }
        // With no rows the panel always hides; otherwise only a hidden panel is collapsed again,
        // and never in select mode or during a search, so an expanded panel stays expanded.
        if (count == 0 && slidingLayout != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else if (slidingLayout != null && !panelHidden && !searchActive
                && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        updateNavigationButtons();
    }

    /**
     * Keeps the current recording within the list of itemCount rows and shows it selected.
     */
    public static void restorePlaybackSelection(RecordingFragment fragment, int itemCount) {
        // On an empty list this sets -1 and the next check sets 0, while the adapter gets -1,
        // meaning no highlighted row.
        if (fragment.currentIndex >= itemCount) {
            fragment.currentIndex = itemCount - 1;
        }
        if (fragment.currentIndex < 0) {
            fragment.currentIndex = 0;
        }
        // In select mode the highlighted row is left alone, because the check boxes take its
        // place.
        if (fragment.listAdapter != null && !fragment.panelHidden) {
            fragment.listAdapter.selectedPosition = itemCount > 0 ? fragment.currentIndex : -1;
        }
    }

    // ---- sort ----

    /**
     * Sorts by sortType in the sortAscending direction; the format order is fixed. The current
     * recording stays current.
     */
    public void sortRecordings(List<RecordingItem> list) {
        // Only when the shown list is sorted does the current row need to be found again
        // afterwards.
        RecordingItem current = list == recordings ? currentRecording() : null;
        Comparator<? super RecordingItem> comparator;
        switch (sortType) {
            case 1:
                comparator = TrackComparators.byName;
                break;
            case 2:
                comparator = TrackComparators.bySize;
                break;
            case SORT_FORMAT:
                comparator = TrackComparators.byFormat;
                break;
            default:
                comparator = TrackComparators.byDate;
                break;
        }
        // The comparators give the descending order.
        if (sortType != SORT_FORMAT && sortAscending) {
            // Ascending reverses the comparator: byName gives Z to A, so with sortAscending true
            // the names run A to Z.
            Collections.sort(list, comparator.reversed());
        } else {
            Collections.sort(list, comparator);
        }
        if (current != null) {
            // The current object is still in the list, only at a new index, so indexOf finds it.
            currentIndex = list.indexOf(current);
            // A selectedPosition of -1 means select mode and stays -1.
            if (listAdapter != null && listAdapter.selectedPosition != -1) {
                listAdapter.selectedPosition = currentIndex;
            }
        }
    }

    public void updateSortLabel() {
        // The bounds check keeps a bad sortType from throwing while the labels are being set.
        if (sortLabelText != null && sortType >= 0 && sortType < sortLabels.size()) {
            sortLabelText.setText(sortLabels.get(sortType));
        }
    }

    public void updateSortIcon() {
        if (sortOrderIcon != null) {
            sortOrderIcon.setVisibility(sortType == SORT_FORMAT ? View.GONE : View.VISIBLE);
            // The same arrow turned by 180 degrees shows ascending.
            sortOrderIcon.setRotation(sortAscending ? 180f : 0f);
        }
    }

    // ---- search ----

    /**
     * Lists the recordings whose name holds query, ignoring case; an empty query lists all.
     */
    public void filterRecordings(String query) {
        // A null query counts as empty, and every name contains the empty string, so every row is
        // listed.
        String lower = query == null ? "" : query.toLowerCase(Locale.getDefault());
        ArrayList<RecordingItem> found = new ArrayList<>();
        for (RecordingItem item : recordings) {
            // Only the display name is matched, not the stored name, and only rows of the shown
            // list are searched.
            if (MediaStoreUtils.getDisplayName(item.name).toLowerCase(Locale.getDefault()).contains(lower)) {
                found.add(item);
            }
        }
        listAdapter.filteredFiles = found;
        listAdapter.filtering = true;
        listAdapter.notifyDataSetChanged();
        // The no-result state is true only when there are recordings and none match; an empty
        // library shows its own text.
        new VisibilityUpdater(this, found.isEmpty() && !recordings.isEmpty()).run();
    }

    /**
     * searchActive is cleared before updateViewForCount, which reads it to decide on the empty
     * text and the panel.
     */
    public void resetSearch() {
        searchActive = false;
        searchQuery = null;
        listAdapter.filtering = false;
        listAdapter.filteredFiles = null;
        listAdapter.notifyDataSetChanged();
        new VisibilityUpdater(this, false).run();
        setSearchMenuVisible(false);
        setPanelVisible(true);
        updateViewForCount(getRecordingCount());
    }

    /**
     * While searching, the menu shows the search field alone.
     */
    public void setSearchMenuVisible(boolean searching) {
        if (host == null) {
            return;
        }
        // The menu is null until the host has built it, so this may do nothing.
        Menu menu = ((MainTabsFragment) host).optionsMenu;
        if (menu != null) {
            setItemVisible(menu, R.id.action_select, !searching);
            setItemVisible(menu, R.id.action_sort, !searching);
            // Delete all is hidden both when a search starts and when it ends;
            // onPrepareOptionsMenu shows it again on the deleted list.
            setItemVisible(menu, R.id.action_delete_all, false);
        }
    }

    private static void setItemVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * Shows the menu items of this page: search, select and sort on the list, delete all on the
     * recently deleted list. The search field gets its listeners once.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        // The deleted list shows only delete all; the normal list shows search and select when it
        // has rows, and sort unless a search is active.
        boolean deleted = listAdapter != null && listAdapter.showingDeleted;
        boolean hasRecordings = getRecordingCount() > 0;
        setItemVisible(menu, R.id.action_recording_done, false);
        setItemVisible(menu, R.id.action_search, !deleted && hasRecordings);
        setItemVisible(menu, R.id.action_select, !deleted && hasRecordings && !searchActive);
        setItemVisible(menu, R.id.action_sort, !deleted && !searchActive);
        setItemVisible(menu, R.id.action_delete_all, deleted && hasRecordings);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The listeners go onto the first SearchView seen; searchInitialized keeps later calls
        // from adding them again.
        if (searchItem != null && searchItem.getActionView() instanceof SearchView && !searchInitialized) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setOnSearchClickListener(new SearchClickListener(this));
            searchView.setOnCloseListener(new SearchCloseListener(this));
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
            searchInitialized = true;
        }
    }

    // ---- selection ----

    /**
     * normal shows the player panel; otherwise select mode hides it and shows the check boxes,
     * starting with the rows that are already checked.
     */
    public void setSelectionMode(boolean normal, boolean animate) {
        // Set first, because setPanelVisible below reads it.
        panelHidden = !normal;
        // Counted again from the rows' flags: normal mode clears every check, select mode keeps
        // the checks already set.
        remainingCount = 0;
        for (RecordingItem item : recordings) {
            if (normal) {
                item.selected = false;
            } else if (item.selected) {
                remainingCount++;
            }
        }
        if (listAdapter != null) {
            listAdapter.expanded = normal;
            listAdapter.animated = animate;
            // In select mode no row is highlighted; in normal mode the current row is, if the list
            // has any.
            listAdapter.selectedPosition = normal && !recordings.isEmpty() ? currentIndex : -1;
            listAdapter.notifyDataSetChanged();
        }
        setPanelVisible(normal);
    }

    public void setAllChecked(boolean checked) {
        for (RecordingItem item : recordings) {
            item.selected = checked;
        }
        // The count follows the checks: all rows, or 0.
        remainingCount = checked ? recordings.size() : 0;
    }

    /**
     * The panel shows collapsed, or hides; an expanded panel collapses.
     */
    public void setPanelVisible(boolean visible) {
        if (slidingLayout == null) {
            return;
        }
        // A request to show in select mode or with no rows changes nothing: the panel is neither
        // collapsed nor hidden.
        if (visible && !panelHidden && getRecordingCount() > 0) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (!visible) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The checked rows in select mode, or else the current recording.
     */
    public ArrayList<RecordingItem> currentSelection() {
        ArrayList<RecordingItem> selection = new ArrayList<>();
        // panelHidden marks select mode, so the checked rows are returned there; otherwise at most
        // the one current row.
        if (panelHidden) {
            for (RecordingItem item : recordings) {
                if (item.selected) {
                    selection.add(item);
                }
            }
        } else if (currentRecording() != null) {
            selection.add(currentRecording());
        }
        return selection;
    }

    public RecordingItem currentRecording() {
        return ensureSelection() ? recordings.get(currentIndex) : null;
    }

    /**
     * True when currentIndex points at a recording of the list.
     */
    public boolean ensureSelection() {
        return currentIndex >= 0 && currentIndex < recordings.size();
    }

    public void selectTrack(int position) {
        currentIndex = position;
        // An index outside the list leaves no selected key, while the adapter and scroll still get
        // the position.
        actionMode.selectedKey = ensureSelection() ? recordings.get(position).id : null;
        if (listAdapter != null) {
            listAdapter.setSelectedPosition(position);
        }
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
        updateNavigationButtons();
    }

    /**
     * Previous and next are enabled while there is a recording before or after the current one.
     */
    public void updateNavigationButtons() {
        if (previousButton == null) {
            return;
        }
        // hasPrevious also needs the index inside the list: with 3 rows and index 2 previous is on
        // and next off; with no rows both are off.
        boolean hasPrevious = currentIndex > 0 && currentIndex < recordings.size();
        boolean hasNext = currentIndex + 1 < recordings.size();
        previousButton.setEnabled(hasPrevious);
        previousButton.setAlpha(hasPrevious ? 1.0f : 0.5f);
        nextButton.setEnabled(hasNext);
        nextButton.setAlpha(hasNext ? 1.0f : 0.5f);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.regular_header) {
            // The header turns the sort direction around.
            if (sortType != SORT_FORMAT) {
                // The direction flips and the shown list is sorted again in place; the adapter is
                // told because it holds the same list.
                sortAscending = !sortAscending;
                updateSortIcon();
                sortRecordings(recordings);
                listAdapter.notifyDataSetChanged();
                updateSortLabel();
            }
        } else if (id == R.id.btn_player_play || id == R.id.btn_player_play_small) {
            togglePlayPause();
        } else if (id == R.id.btn_player_previous || id == R.id.btn_player_next) {
            // Next adds 1 and previous subtracts 1; a move past either end does nothing.
            int position = currentIndex + (id == R.id.btn_player_next ? 1 : -1);
            if (position >= 0 && position < recordings.size()) {
                // Read before the track changes, so a playing recording keeps playing as the next
                // one opens, and a paused one does not start.
                boolean wasPlaying = isPlaying();
                selectTrack(position);
                // The new recording opens from its beginning, not at the previous one's position.
                seekPosition = 0;
                showRecording(recordings.get(position), wasPlaying);
            }
        } else if (id == R.id.btn_player_options) {
            showFileMenu(view);
        } else if (id == R.id.player_header) {
            // An expanded panel collapses; from any other state it expands.
            slidingLayout.setPanelState(slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    ? SlidingUpPanelLayout.PanelState.COLLAPSED : SlidingUpPanelLayout.PanelState.EXPANDED);
        } else if (id == R.id.btn_recover) {
            // On the deleted list select mode is on, so this recovers the checked rows.
            recoverRecordings(currentSelection());
        } else if (id == R.id.btn_delete_selected) {
            ArrayList<RecordingItem> selection = currentSelection();
            if (!selection.isEmpty()) {
                // -1 marks no swiped row, so nothing needs to come back if the answer is no.
                confirmDelete(selection, -1);
            }
        }
    }

    // The file menu of the current recording, anchored at the options button.
    private void showFileMenu(View anchor) {
        RecordingItem track = currentRecording();
        if (track == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.inflate(R.menu.menu_file_options);
        // artwork is filled by updateAlbumArt when a recording opens, so the menu offers add or
        // change and remove accordingly.
        boolean hasArtwork = track.artwork != null;
        menu.getMenu().findItem(R.id.action_file_add_artwork).setVisible(!hasArtwork);
        menu.getMenu().findItem(R.id.action_file_change_artwork).setVisible(hasArtwork);
        menu.getMenu().findItem(R.id.action_file_remove_artwork).setVisible(hasArtwork);
        // The listener gets the anchor's id and the recording chosen now, so the action applies to
        // it even if the current row changes meanwhile.
        menu.setOnMenuItemClickListener(new FileMenuListener(this, anchor.getId(), track));
        menu.show();
    }

    private void showDeletedModeViews(boolean deleted) {
        if (deletedModeBar != null) {
            deletedModeBar.setVisibility(deleted ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the header's space in the layout, so the bar can take its place
            // without the list moving.
            regularHeader.setVisibility(deleted ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // ---- player ----

    public boolean isPlaying() {
        return playState == PlayState.PLAYING;
    }

    public boolean isPlayingOrPaused() {
        return playState == PlayState.PLAYING || playState == PlayState.PAUSED;
    }

    /**
     * Creates the player on the current audio device; without the audio service there is none.
     */
    public void initPlayer() {
        if (audioPlayer == null) {
            // May give null, so playerReady and every other user of audioPlayer check it.
            audioPlayer = AudioDeviceManager.createAudioPlayer(AudioDeviceManager.INSTANCE.device);
            if (audioPlayer != null) {
                // A partial wake lock keeps the CPU running for playback while the screen is off.
                audioPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
                audioPlayer.setOnCompletionListener(this);
            }
        }
        playerReady = audioPlayer != null;
    }

    /**
     * Releases the player. rewind starts the recording over next time; refreshUi shows the
     * stopped player.
     */
    public void releasePlayer(boolean rewind, boolean refreshUi) {
        // Progress updates stop first, since the next run of progressTask would otherwise read a
        // released player.
        handler.removeCallbacks(progressTask);
        if (audioPlayer != null) {
            // The position is saved unless the recording is to start over or the player never
            // opened one.
            if (!rewind && audioPlayer.getState() != AudioPlayer.State.IDLE) {
                seekPosition = audioPlayer.getCurrentPosition();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        playerReady = false;
        // PLAYING becomes PAUSED, so togglePlayPause later makes a new player and reopens the
        // recording at the saved position.
        if (isPlaying()) {
            playState = PlayState.PAUSED;
        }
        // rewind also clears stopped's effect: the next play reopens the current recording from 0.
        if (rewind) {
            seekPosition = 0;
            playState = PlayState.DEFAULT;
            stopped = true;
        }
        if (refreshUi) {
            setPlayButtonsSelected(false);
            if (rewind) {
                resetProgress();
            }
        }
    }

    /**
     * Opens the current recording in the player, at seekPosition. resumePlayback is set when the
     * audio service is back; the player is then made again.
     */
    public void startPlayingCurrent() {
        if (resumePlayback) {
            resumePlayback = false;
            initPlayer();
        }
        RecordingItem item = currentRecording();
        if (item != null) {
            showRecording(item, false);
        }
    }

    /**
     * Shows the recording in the panel and opens it in the player. It plays when play is set or
     * while the player plays.
     */
    public void showRecording(RecordingItem item, boolean play) {
        playbackUri = item.uri;
        // item.duration is in seconds: 90 gives 90000 ms.
        durationMs = item.duration * 1000;
        if (waveProgressView != null) {
            waveProgressView.getController().setDuration((int) durationMs);
            waveProgressView.loadWaveform(item.uri, durationMs);
        }
        if (playerTitle != null) {
            playerTitle.setText(MediaStoreUtils.getDisplayName(item.name));
            durationText.setText(item.durationText);
        }
        // The artwork read happens under progressLock.
        synchronized (progressLock) {
            updateAlbumArt();
        }
        if (audioPlayer != null) {
            // The player may still hold the previous recording, so it is reset before a new source
            // is set.
            audioPlayer.reset();
            audioPlayer.setDataSource(item.uri);
            audioPlayer.prepare();
            // A seek made while nothing was open wins over the saved position, and is used once.
            int start = pendingSeek ? pendingSeekMs : seekPosition;
            pendingSeek = false;
            if (start > 0) {
                audioPlayer.seekTo(start);
            }
            // The seek bar's maximum comes from the player's own duration in ms, not from
            // item.duration.
            updateProgress(audioPlayer.getDuration(), start);
            updateTimeLabels(audioPlayer.getDuration(), start);
        }
        // A recording opened while another plays keeps the playing state and starts at once.
        if (play || playState == PlayState.PLAYING) {
            startPlayback();
        }
    }

    public void startPlayback() {
        if (audioPlayer == null) {
            return;
        }
        // If start throws IOException, state and buttons stay as they were and no progress updates
        // are scheduled.
        try {
            audioPlayer.start();
        } catch (IOException e) {
            return;
        }
        playState = PlayState.PLAYING;
        stopped = false;
        setPlayButtonsSelected(true);
        scheduleProgressUpdate();
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pauseActivityPlayback();
            return;
        }
        // After a stop or completion, or without a player, the player is made if needed and the
        // current recording reopened at seekPosition before starting.
        if (audioPlayer == null || stopped) {
            initPlayer();
            startPlayingCurrent();
        }
        startPlayback();
    }

    /**
     * Pauses playing audio, keeping its position.
     */
    public void pauseActivityPlayback() {
        if (isPlaying() && audioPlayer != null) {
            audioPlayer.pause();
            // Saved so a later reopening of the recording starts here.
            seekPosition = audioPlayer.getCurrentPosition();
            playState = PlayState.PAUSED;
            setPlayButtonsSelected(false);
            handler.removeCallbacks(progressTask);
        }
    }

    public void stopPlayback() {
        handler.removeCallbacks(progressTask);
        // An idle player has nothing loaded, so stop is only called after a recording was opened.
        if (audioPlayer != null && audioPlayer.getState() != AudioPlayer.State.IDLE) {
            audioPlayer.stop();
        }
        playState = PlayState.DEFAULT;
        stopped = true;
        seekPosition = 0;
        setPlayButtonsSelected(false);
        resetProgress();
    }

    @Override
    public void onCompletion(AudioPlayer player) {
        // Handled on the main thread through handler, where the player state and the views are
        // changed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(progressTask);
                if (audioPlayer != null && audioPlayer.getState() != AudioPlayer.State.IDLE) {
                    audioPlayer.stop();
                }
                // COMPLETED with stopped set: the next play reopens the recording from 0.
                playState = PlayState.COMPLETED;
                stopped = true;
                seekPosition = 0;
                setPlayButtonsSelected(false);
                resetProgress();
            }
        });
    }

    /**
     * The device reports that it plays: the panel follows the player.
     */
    public void onDevicePlaying() {
        // Followed only when the player reports it is playing, so the panel never shows playing
        // for a stopped player.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            playState = PlayState.PLAYING;
            stopped = false;
            setPlayButtonsSelected(true);
            scheduleProgressUpdate();
        }
    }

    public void scheduleProgressUpdate() {
        // Removing first keeps a single chain of progressTask in the queue.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void setPlayButtonsSelected(boolean playing) {
        int icon = playing ? R.drawable.ic_pause : R.drawable.play_icon;
        // playButtonSmall is found together with playButton in onCreateView, so one null check
        // covers both.
        if (playButton != null) {
            playButton.setSelected(playing);
            playButton.setImageResource(icon);
            playButtonSmall.setSelected(playing);
            playButtonSmall.setImageResource(icon);
        }
    }

    public void setPlayerDisabled(boolean disabled) {
        if (playButton != null) {
            // Disabled controls are also dimmed to half opacity.
            for (View button : new View[]{playButton, playButtonSmall, seekBar, optionsButton}) {
                button.setEnabled(!disabled);
                button.setAlpha(disabled ? 0.5f : 1.0f);
            }
        }
    }

    /**
     * Passes the seeks of a waveform view (WaveformController) to this fragment: they move the
     * seek bar as a drag of it does.
     */
    public static class PlayerFragmentListener implements WaveProgressDelegate.ProgressChangeListener {
        /**
         * The waveform's listener callbacks work on this fragment's player and seek bar.
         */
        public final RecordingFragment fragment;

        public PlayerFragmentListener(RecordingFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * A drag on the waveform starts: progress updates stop until it ends.
     */
    public void onDragStarted() {
        // Progress updates stop so that the waveform does not jump back under the finger.
        handler.removeCallbacks(progressTask);
    }

    // Times in ms; a seek from the user moves the seek bar and its labels.
    public void onSeekChanged(int totalDuration, int position, boolean fromUser) {
        if (fromUser && seekBar != null) {
            // Only seeks from the user move the bar; the player itself is moved in refreshPlayer
            // when the drag ends.
            seekBar.setProgress(position);
            updateTimeLabels(totalDuration, position);
        }
    }

    /**
     * The drag on the waveform ends: the player goes to the seek bar's position.
     */
    public void refreshPlayer() {
        // Cleared before the seek so updateProgress moves the waveform again from here on.
        dragging = false;
        seekToProgress();
        if (isPlaying()) {
            scheduleProgressUpdate();
        }
    }

    // The player goes to the seek bar's position; without an open player it goes there on opening.
    public void seekToProgress() {
        // The bar's progress is in ms, since updateProgress sets its maximum to the player's
        // duration in ms.
        seekPosition = seekBar.getProgress();
        if (audioPlayer != null && audioPlayer.getState() != AudioPlayer.State.IDLE) {
            audioPlayer.seekTo(seekPosition);
        } else {
            // Without an opened player the seek waits for the next showRecording.
            pendingSeek = true;
            pendingSeekMs = seekPosition;
        }
    }

    public void resetProgress() {
        if (seekBar != null) {
            // Only the position is reset; the duration label keeps its text.
            seekBar.setProgress(0);
            positionText.setText(MediaStoreUtils.formatDuration(0));
        }
    }

    // Times in ms
    public void updateTimeLabels(int totalDuration, int currentPosition) {
        if (positionText != null) {
            positionText.setText(MediaStoreUtils.formatDuration(MediaStoreUtils.normalizeDuration(currentPosition)));
            durationText.setText(MediaStoreUtils.formatDuration(MediaStoreUtils.normalizeDuration(totalDuration)));
        }
    }

    public void updateProgress(int totalDuration, int currentPosition) {
        if (seekBar != null) {
            // A negative duration from the player becomes 0, so the bar stays valid.
            seekBar.setMax(Math.max(totalDuration, 0));
            seekBar.setProgress(currentPosition);
        }
        // During a drag the waveform follows the finger, not the player.
        if (waveProgressView != null && !dragging) {
            waveProgressView.getController().seekTo(currentPosition);
        }
    }

    /**
     * Colours of the page for the given theme.
     */
    public void applyTheme(boolean nightMode) {
        // Before the views exist there is nothing to colour.
        if (context == null || slidingLayout == null) {
            return;
        }
        slidingLayout.findViewById(R.id.list_container).setBackgroundColor(context.getColor(R.color.color_motiv_app_bg));
        slidingLayout.findViewById(R.id.player_panel).setBackgroundColor(context.getColor(R.color.color_card_background_color));
        playerTitle.setTextColor(context.getColor(R.color.color_text_primary));
        sortLabelText.setTextColor(context.getColor(R.color.color_text_secondary));
        // The rows are bound again so they take the new colours.
        listAdapter.notifyDataSetChanged();
    }

    // ---- artwork ----

    /**
     * Shows the artwork of the current recording, or none.
     */
    public void updateAlbumArt() {
        RecordingItem item = currentRecording();
        Bitmap artwork = null;
        if (item != null && context != null) {
            // Without a file path for the uri no artwork is read and the view is cleared.
            String path = MediaStoreUtils.getFilePath(context, item.uri);
            if (path != null) {
                // The target that createArtworkTarget builds is read back through ArtworkCallback
                // to get the stored image bytes.
                byte[] data = ((ArtworkCallback) AmplitudeConverter.createArtworkTarget(context, path)).getData();
                if (data != null) {
                    artwork = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            // Stored even when null, so the file menu stops offering change and remove after the
            // artwork is gone.
            item.artwork = artwork;
        }
        if (albumArtView != null) {
            albumArtView.setImageBitmap(artwork);
        }
    }

    /**
     * The image at uri, null when it cannot be read.
     */
    public Bitmap loadAlbumArt(Uri uri) {
        // try-with-resources closes the stream; a failure to open or decode, including a runtime
        // one such as SecurityException, gives null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void openImagePicker(RecordingFragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted; the choice comes back to onActivityResult under
        // REQUEST_PICK_IMAGE.
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * A picked image becomes the artwork of the current recording; the answers to write requests
     * wake the task waiting for them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code reads RESULT_OK as yes and any other result, cancel included, as no.
        boolean granted = resultCode == Activity.RESULT_OK;
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (granted && data != null && data.getData() != null) {
                // The picked image is handled off the UI thread by TaskRunnable with mode 1.
                new Thread(new TaskRunnable(this, data.getData(), 1)).start();
            }
        } else if (requestCode == REQUEST_ARTWORK) {
            // The answer is set under busyLock before notifyAll, so every waiting thread sees it
            // once it wakes.
            synchronized (busyLock) {
                permissionGranted = granted;
                busyLock.notifyAll();
            }
        } else if (requestCode == REQUEST_DELETE_ZERO_DURATION && fileLoader != null) {
            // The loader's thread waits on the loader object itself, and retryNeeded carries the
            // answer to it.
            synchronized (fileLoader) {
                fileLoader.retryNeeded = granted;
                fileLoader.notifyAll();
            }
        }
    }

    // ---- file actions ----

    public static void renameRecording(final RecordingFragment fragment) {
        final RecordingItem item = fragment.currentRecording();
        if (item == null) {
            return;
        }
        // The dialog takes its texts in this order: title, message, OK button, cancel button.
        String[] text = {fragment.getString(R.string.txt_rename_recording_title),
                fragment.getString(R.string.txt_rename_recording_message),
                fragment.getString(R.string.txt_ok_button),
                fragment.getString(R.string.txt_cancel_button)};
        DialogFactory.showRenameDialog(fragment.context, text, item.name, -1, new DialogFactory.RenameCallback() {
            @Override
            public void onRenameResult(String result, DialogFactory.FileAction action) {
                // result is the text to show when the rename is refused.
                fragment.showMessage(fragment.getString(R.string.txt_cannot_rename_file_title), result);
            }

            @Override
            public void onRenameCancel(DialogFactory.FileAction action) {
            }

            @Override
            public void onRenameAction(View view, String newName, DialogFactory.FileAction action) {
                // The false return of renameTo is not acted on here; renameTo shows its own
                // message on a duplicate.
                fragment.renameTo(item, newName);
            }

            @Override
            public void onRenameDialogAction(androidx.appcompat.app.AlertDialog dialog, String newName) {
            }
        }, DialogFactory.FileAction.RENAME);
    }

    /**
     * Renames the recording unless another one has the name; false when it is not renamed.
     */
    public boolean renameTo(RecordingItem item, String newName) {
        // An unchanged name needs no write and counts as renamed.
        if (newName.equals(item.name)) {
            return true;
        }
        if (MediaFileUtils.hasRecordingNamed(context, newName)) {
            showMessage(getString(R.string.txt_filename_duplicate_title), getString(R.string.txt_filename_duplicate_message));
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
        // Anything but one changed row leaves the item with its old name.
        if (MediaStoreUtils.updateMedia(context, item.uri, values, REQUEST_RENAME) != 1) {
            return false;
        }
        item.name = newName;
        // The new name can move the row, so the list is sorted again and refreshed.
        sortRecordings(recordings);
        actionMode.refresh();
        if (item == currentRecording() && playerTitle != null) {
            playerTitle.setText(MediaStoreUtils.getDisplayName(newName));
        }
        return true;
    }

    private void showMessage(String title, String message) {
        // Three texts make a dialog with one button; dialogActionListener does nothing on either
        // answer.
        DialogFactory.showTwoButtonDialog(context, new String[]{title, message, getString(R.string.txt_ok_button)},
                dialogActionListener, DialogFactory.FileAction.NO_OP);
    }

    public void shareRecordings(List<RecordingItem> items) {
        if (items.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (RecordingItem item : items) {
            uris.add(item.uri);
        }
        Intent intent;
        // One recording is sent as a single stream; more use the multiple-send action with a list
        // of uris.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        // The receiver gets read access to the content uris, without which it cannot open the
        // files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.txt_menu_share)));
    }

    /**
     * Asks before deleting; a row swiped at position comes back when the answer is no.
     */
    public void confirmDelete(final List<RecordingItem> items, final int position) {
        if (items.isEmpty()) {
            return;
        }
        // The swiped row stays marked while the dialog is open; the answer no unmarks it.
        if (listAdapter != null && position != -1) {
            listAdapter.setMarkedPosition(position);
        }
        // One recording is named by its display name; more are counted: deleting 3 reads as the
        // three-recordings message.
        String message = items.size() == 1
                ? getString(R.string.txt_delete_x_confirmation_message, MediaStoreUtils.getDeletedDisplayName(items.get(0).name))
                : getString(R.string.txt_delete_n_recordings_message, items.size());
        String[] text = {getString(R.string.txt_delete_recording_title), message,
                getString(R.string.txt_delete_button), getString(R.string.txt_cancel_button)};
        DialogFactory.showTwoButtonDialog(context, text, new DialogFactory.DialogButtonCallback() {
            @Override
            public void onPositive(View view, DialogFactory.FileAction item) {
                deleteRecordings(items, position);
            }

            @Override
            public void onNegative(View view, DialogFactory.FileAction item) {
                if (listAdapter != null) {
                    listAdapter.setMarkedPosition(-1);
                }
            }
        }, DialogFactory.FileAction.DELETE);
    }

    /**
     * Moves the recordings to Recently Deleted, under a name that holds the time of deletion. On
     * the recently deleted list they are deleted for good.
     */
    public void deleteRecordings(List<RecordingItem> items, int position) {
        // On the deleted list deletion is final; elsewhere it is a move.
        boolean forGood = listAdapter != null && listAdapter.showingDeleted;
        RecordingItem current = currentRecording();
        boolean currentMoved = false;
        // A copy is walked, so items may be one of the lists this loop removes from without a
        // ConcurrentModificationException.
        for (RecordingItem item : new ArrayList<>(items)) {
            if (forGood) {
                // Only a row the MediaStore actually deleted leaves the list.
                if (MediaStoreUtils.updateStatus(context, item.uri, REQUEST_DELETE) == 1) {
                    deletedRecordings.remove(item);
                }
                continue;
            }
            String newName = MediaStoreUtils.resolveFileName(item.name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, DELETED_FOLDER);
            if (MediaStoreUtils.updateMedia(context, item.uri, values, REQUEST_MOVE) == 1) {
                // The current recording is stopped before it leaves the list, which also rewinds
                // the player.
                if (item == current) {
                    stopPlayback();
                    currentMoved = true;
                }
                item.name = newName;
                item.path = DELETED_FOLDER;
                item.selected = false;
                movedRecordings.remove(item);
                // The moved row goes to the front of the deleted list.
                deletedRecordings.add(0, item);
            }
        }
        // Removals move the current row up: current at 3 with rows 0 and 1 moved ends at 1. A
        // moved current row is not found, and refresh clamps the index.
        if (current != null && recordings.contains(current)) {
            currentIndex = recordings.indexOf(current);
        }
        if (listAdapter != null) {
            listAdapter.markedPosition = -1;
        }
        // Select mode ends with the rows it deleted.
        if (panelHidden && !forGood) {
            // Select mode on the normal list ends after a delete; on the deleted list it stays,
            // with no row checked.
            if (host != null) {
                ((MainTabsFragment) host).exitSelectMode();
            }
            setSelectionMode(true, true);
        } else if (forGood) {
            setSelectionMode(false, false);
        }
        actionMode.refresh();
        // The panel shows the recording that took the moved one's place.
        if (currentMoved) {
            // currentIndex now points at the row that took the moved one's place; it opens without
            // playing, since stopPlayback reset the state.
            startPlayingCurrent();
        }
    }

    /**
     * Brings recently deleted recordings back to the list under their old names, or the next free
     * name, and shows them selected there.
     */
    public void recoverRecordings(List<RecordingItem> items) {
        selectedDeletedList = new ArrayList<>();
        for (RecordingItem item : items) {
            // The display name under which the recording was moved is used to rebuild its old name
            // with the recording's own format.
            String baseName = MediaStoreUtils.getDeletedDisplayName(item.name);
            String extension = "." + item.format;
            String name = baseName + extension;
            // A name already taken by another recording is replaced by the next free one with the
            // same extension.
            if (MediaFileUtils.hasRecordingNamed(context, name)) {
                name = MediaFileUtils.nextAvailableName(context, baseName, extension) + extension;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, RECORDINGS_FOLDER);
            if (MediaStoreUtils.updateMedia(context, item.uri, values, REQUEST_MOVE) == 1) {
                item.name = name;
                item.path = RECORDINGS_FOLDER;
                item.selected = false;
                deletedRecordings.remove(item);
                movedRecordings.add(item);
                selectedDeletedList.add(item);
            }
        }
        sortRecordings(movedRecordings);
        // The new mode shows the normal list, clears all checks and sets currentIndex to 0.
        NormalListMode mode = new NormalListMode(null);
        actionMode = mode;
        mode.exitNormalMode();
        // Posted, so it runs on the main looper after this call and the list change above have
        // finished.
        handler.post(new RefreshListRunnable(this));
    }

    /**
     * Deletes for good the recently deleted recordings whose days are over.
     */
    public void deleteZeroDurationRecordings() {
        // A copy is walked because matching rows are removed from deletedRecordings.
        for (RecordingItem item : new ArrayList<>(deletedRecordings)) {
            // The write request is made only for rows whose remaining days are 0.
            if (MediaStoreUtils.getRemainingDays(item.name) == 0
                    && MediaStoreUtils.updateStatus(context, item.uri, REQUEST_DELETE) == 1) {
                deletedRecordings.remove(item);
            }
        }
        actionMode.refresh();
    }

    // ---- conversion ----

    /**
     * Converts the recordings one after the other to convertFormat (AAC at bitRateMode).
     */
    public void startConversion(ArrayList<RecordingItem> items) {
        // A null or empty batch, or one while another runs, does nothing.
        if (items == null || items.isEmpty() || conversionRunning) {
            return;
        }
        // Playback pauses, since the conversion reads the recording being played.
        pauseActivityPlayback();
        // A copy, so later changes to the caller's list do not change the batch.
        pendingConversionList = new ArrayList<>(items);
        conversionIndex = 0;
        startConversionOf(pendingConversionList.get(0));
    }

    /**
     * Starts one conversion into a new recording named after the source. Its name is kept in the
     * preferences until the batch ends, so a conversion cut off by the app's end is reported.
     */
    public void startConversionOf(final RecordingItem item) {
        final String extension;
        // AAC gives m4a and FLAC gives flac; any other format, a null one included, gives wav.
        if (convertFormat == FileConversionBase.ConversionType.CONVERT_TO_AAC) {
            extension = "m4a";
        } else if (convertFormat == FileConversionBase.ConversionType.CONVERT_TO_FLAC) {
            extension = "flac";
        } else {
            extension = "wav";
        }
        String baseName = MediaStoreUtils.getDisplayName(item.name);
        String outputName = baseName + "." + extension;
        // A taken output name is replaced by the next free one, so the source is never
        // overwritten.
        if (MediaFileUtils.hasRecordingNamed(context, outputName)) {
            outputName = MediaFileUtils.nextAvailableName(context, baseName, "." + extension) + "." + extension;
        }
        final String outputFileName = outputName;
        // The output row is created in the recordings folder with the MIME type the extension maps
        // to.
        final Uri outputUri = MediaStoreUtils.createMediaUri(context, outputFileName, RECORDINGS_FOLDER,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        playbackUri = item.uri;
        prefs.edit().putString("failedConversionFileName", item.name).apply();
        MediaStoreUtils.setConversionFlag(context, true);
        final FileConversionBase conversion = new FileConversionLegacy(context);
        conversion.listener = new RecordingConversionListener(this, outputFileName);
        converter = conversion;
        // Copied so the thread uses the settings in force when the conversion started, even if the
        // fields change meanwhile.
        final FileConversionBase.BitRate bitRate = bitRateMode;
        final boolean aac = convertFormat == FileConversionBase.ConversionType.CONVERT_TO_AAC;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (aac) {
                    conversion.startAacConversion(item.uri, item.name, outputUri, outputFileName, bitRate);
                } else {
                    conversion.startConversion(item.uri, item.name, outputUri, outputFileName);
                }
            }
        }).start();
    }

    /**
     * Ends the batch: no conversion is pending any more.
     */
    public static void clearPendingConversion(RecordingFragment fragment) {
        fragment.pendingConversionList = new ArrayList<>();
        fragment.conversionIndex = 0;
        fragment.converter = null;
        // Removing the name ends the reporting of an unfinished conversion.
        fragment.prefs.edit().remove("failedConversionFileName").apply();
    }

    public static void dismissProgressDialog(RecordingFragment fragment) {
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        // Cleared in every case, so the next conversion makes its own dialog.
        fragment.progressDialog = null;
    }
}
