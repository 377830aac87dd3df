/*
 * Runs one recording session: it builds the recorder, feeds per-channel peak levels to meters and
 * drives the save flow after a take. showSaveDialog opens a rename dialog. saveDialogListener
 * checks the name, writes the media entry through createRecordingInfo and may start an in-app
 * review request after enough saves. deleteDialogListener handles every two-button follow-up (save
 * retry, move to recently deleted, talk-back save), choosing its branch by FileAction. pendingUri,
 * pendingFile and pendingFileName describe the just-recorded file until resetToReady clears them,
 * and sessionHost is cast to MainTabsFragment wherever it is used.
 */
package app.recording;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import app.audio2.RecordingItem;
import app.core.DialogFactory;
import app.core.MediaFileUtils;
import app.core.MediaScanHelper;
import app.core.MediaStoreUtils;
import app.main.MainTabsFragment;
import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.TaskRunnable;
import app.review.ReviewDispatcher;
import app.review.ReviewManager;
import app.tasks.SuccessForwardingListener;
import app.tasks.Task;
import app.tasks.TaskCompletionSource;
import app.tasks.TaskExecutors;
import audio.wrapper.AudioRecorderWrapper;
import audio.wrapper.AudioServiceHolder;
import com.galrera.motiv.R;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.audioservice.proxy.ServiceAudioRecorder;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioManager;
import com.galrera.motiv.usbaudiolib.AudioRecorder;
import meter.LevelSource;
import requests.ReviewError;
import requests.ReviewRequestTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public class RecordingSessionFragment extends androidx.fragment.app.Fragment implements LevelSource {

    /*
     * Peak levels per meter reading (2) and input channel (8)
     */
    public final float[][] peakLevels = new float[2][8];

    /**
     * Declares no members; every use of sessionHost in this class casts it to MainTabsFragment
     * instead.
     */
    public interface SessionHost {
    }

    public SessionHost sessionHost;

    public Context appContext;
    public Resources appResources;
    public File storageDir;
    /**
     * Set in onCreate to the "RecentlyDeleted" subfolder of the recordings path.
     */
    public File recentlyDeletedDir;

    public AudioRecorder recorder;

    /**
     * Appended directly after the base name with no separator added, both in createDefaultFileName
     * and in onRenameDialogAction, so any dot must already be part of this value.
     */
    public String fileExtension;
    /**
     * When nonzero, readPeakLevels returns this value as the channel count instead of the device's
     * input channel count.
     */
    public int channelOverride;
    public Uri pendingUri;
    public File pendingFile;
    public String pendingFileName;
    /**
     * Passed to the media-entry update, duration normalization and media scan, so every saved
     * entry uses this value as the start of the take.
     */
    public long recordStartTime;

    public final static String[] FILTER_OPTIONS = {"Flat", "High-pass", "Presence boost", "Both high-pass & presence boost"};
    public final static String[] DISTANCE_OPTIONS = {"Near", "Far"};
    public final static String[] TONE_OPTIONS = {"Dark", "Natural", "Bright"};
    public final static String[] SUPPRESSION_LEVELS = {"Off", "Light", "Medium", "Heavy"};



    public AlertDialog deleteDialog;
    public AlertDialog saveDialog;
    public AlertDialog talkBackDialog;



    public RecordingItem currentRecording;
    public boolean attached;
    /**
     * True only when initRecorder built a recorder; readPeakLevels, getRecordTimeSeconds,
     * startRecorderAsync and releaseRecorder all check it before touching recorder.
     */
    public boolean recorderReady;
    public int savedMode;
    public int savedLevel;
    public boolean resetPending;
    public boolean needsRestart;
    /**
     * Set on the worker thread before prepare() runs and cleared by releaseRecorder.
     * startRecorderAsync returns early while it is set, so the recorder is prepared at most once
     * per release.
     */
    public boolean recordPrepared = false;

    public DialogFactory.RenameCallback saveDialogListener = new DialogFactory.RenameCallback() {
        @Override
        public void onRenameCancel(DialogFactory.FileAction renameChoice){
        }

        @Override
        public void onRenameAction(View source, String newName, DialogFactory.FileAction renameChoice) {
            // A duplicate name shows a notice tagged SAVE; its positive button reaches
            // deleteDialogListener, which reopens the save dialog so the user can pick another
            // name.
            if (renameChoice.equals(DialogFactory.FileAction.SAVE)) {
                if (MediaFileUtils.hasRecordingNamed(getContext(), newName)) {
                    String[] messages = {appResources.getString(R.string.txt_filename_duplicate_title),
                            getString(R.string.txt_filename_duplicate_message),
                            getString(R.string.txt_ok_button)};
                    DialogFactory.showTwoButtonDialog(
                            getContext(),
                            messages,
                            deleteDialogListener,
                            renameChoice);
                    return;
                } else if (pendingUri == null) {
                    return;
                }
                // doRename is false and noTalkBackDialog is true, so createRecordingInfo posts a
                // TaskRunnable with the new item on the UI thread.
                createRecordingInfo(newName, false, true);
                ((MainTabsFragment) sessionHost).stopPlaybackTimers();
                ((MainTabsFragment) sessionHost).refreshRecordingList();

                // When the stored version name differs from the constant, the constant is stored,
                // the save counter restarts at 1 and the review-shown flag is cleared.
                if (!MediaStoreUtils.getPrefString(appContext, "versionName", "").equals("3.7.2.52")) {
                    MediaStoreUtils.storeValue(appContext, "versionName", "3.7.2.52");
                    SharedPreferences.Editor editor2 = appContext.getSharedPreferences(
                            "com.galrera.motiv", Context.MODE_PRIVATE).edit();
                    editor2.putInt("recordCount", 1);
                    editor2.apply();
                    MediaStoreUtils.putBoolean(appContext, "hasShownReviewPrompt", false);
                } else if (!appContext.getSharedPreferences("com.galrera.motiv",
                        Context.MODE_PRIVATE).getBoolean("hasShownReviewPrompt", false)) {
                    int recordCount = appContext.getSharedPreferences("com.galrera.motiv",
                            Context.MODE_PRIVATE).getInt("recordCount", 0) + 1;
                    SharedPreferences.Editor editor2 = appContext.getSharedPreferences(
                            "com.galrera.motiv", Context.MODE_PRIVATE).edit();
                    editor2.putInt("recordCount", recordCount);
                    editor2.apply();
                    if (recordCount >= 10) {
                        final Context context = appContext;
                        // Falls back to the given context when no application context is
                        // available.
                        Context applicationContext = context.getApplicationContext();
                        if (applicationContext == null) {
                            applicationContext = context;
                        }
                        final ReviewDispatcher reviewDispatcher = new ReviewDispatcher(new ReviewManager(applicationContext));
                        final ReviewManager manager = reviewDispatcher.manager;
                        ReviewManager.LOGGER.debug("requestInAppReview (%s)", new Object[]{manager.packageName});
                        Task task;
                        // With no connector the request cannot run, so a Task is built that
                        // already holds a ReviewError instead of a result.
                        if (manager.connector == null) {
                            ReviewManager.LOGGER.error("Play Store app is either not installed or not the official version");
                            ReviewError error;
                            error = new ReviewError(-1, 1);
                            task = new Task();
                            task.setException(error);
                        } else {
                            final TaskCompletionSource completionSource = new TaskCompletionSource();
                            // The same completion source is passed twice to the request task and
                            // to execute; its task is what the listener below is attached to.
                            manager.connector.execute(new ReviewRequestTask(manager, completionSource, completionSource, 2), completionSource);
                            task = completionSource.task;
                        }
                        final ReviewListener listener = new ReviewListener(RecordingSessionFragment.this, reviewDispatcher);
                        Executor executor = TaskExecutors.mainThread;
                        // The listener goes on the main-thread executor, and notifyIfComplete runs
                        // after it is added, so a task that has already finished, such as the
                        // failed one above, can still be dispatched to it.
                        task.listeners.add(new SuccessForwardingListener(executor, listener));
                        task.notifyIfComplete();
                    }
                }
            }
        }

        @Override
        public void onRenameDialogAction (AlertDialog dialog, String newName) {
            String validName = MediaStoreUtils.findConflictMessage(appContext, newName);
            if (validName  != null) {
                // A non-null result is the message explaining why the name is rejected.
                onRenameResult(validName, DialogFactory.FileAction.SAVE);
            } else {
                // For example, with fileExtension ".wav", "Take 1" becomes "Take 1.wav".
                pendingFileName = new StringBuilder(newName).append(fileExtension).toString();
                String deletePrompt = appResources.getString(R.string.txt_delete_x_confirmation_message);
                // The entered name is substituted into the confirmation string's format specifier.
                deletePrompt = String.format(deletePrompt, newName);
                String[] messages = {
                        appResources.getString(R.string.txt_delete_recording_title),
                        deletePrompt,
                        appResources.getString(R.string.txt_delete_button),
                        appResources.getString(R.string.txt_cancel_button)
                };
                deleteDialog = DialogFactory.showTwoButtonDialog(
                        getContext(),
                        messages,
                        deleteDialogListener,
                        DialogFactory.FileAction.DELETE);
            }
        }

        @Override
        public void onRenameResult(String newName, DialogFactory.FileAction action) {
            String[] messages = {
                    appResources.getString(R.string.txt_filename_invalid_title),
                    newName,
                    getString(R.string.txt_ok_button)
            };

            DialogFactory.showTwoButtonDialog(
                    getContext(),
                    messages,
                    deleteDialogListener,
                    action
                    );

        }
    };

    /**
     * Shared by all two-button dialogs here; the FileAction passed when each dialog was created
     * picks the branch.
     */
    public DialogFactory.DialogButtonCallback deleteDialogListener = new DialogFactory.DialogButtonCallback() {
        @Override
        public void onPositive(View source, DialogFactory.FileAction choice) {
            if (choice.equals(DialogFactory.FileAction.SAVE)) {
                showSaveDialog();
            } else if (choice.equals(DialogFactory.FileAction.DELETE)) {
                // The delete branch needs the extended name stored by onRenameDialogAction; if
                // that name is null, nothing happens.
                String pendingFileName2 = pendingFileName;
                if (pendingFileName2 != null) {
                    String currentName = MediaStoreUtils.resolveFileName(pendingFileName2);
                    // doRename is true, so the media entry is updated with the rename flag set.
                    // The returned item is then put at the front of deletedRecordings and the list
                    // is refreshed.
                    RecordingItem deletedRecording = createRecordingInfo(currentName, true, false);
                    ((MainTabsFragment) sessionHost).checkRecordingName(deletedRecording.name);
                    app.audio2.RecordingFragment rFragment = ((MainTabsFragment) sessionHost).myRecordingsFragment;
                    rFragment.openedFromMove = true;
                    rFragment.deletedRecordings.add(0, deletedRecording);
                    rFragment.listAdapter.setFiles(rFragment.recordings);
                    rFragment.actionMode.refresh();
                    // resetToReady clears the pending file fields only after createRecordingInfo
                    // has used them. The recorder is then prepared again for the next take.
                    resetToReady();
                    RecordingSessionFragment.this.startRecorderAsync();
                    ((MainTabsFragment) sessionHost).stopPlaybackTimers();
                    ((MainTabsFragment) sessionHost).refreshRecordingList();
                    // This one-time recovery notice is tagged NO_OP, which matches no onPositive
                    // branch. Afterwards, "prefsFirstTimeMove" is written as false so the notice
                    // is not shown again.
                    if (prefs.PreferenceHelper.getPreferences(RecordingSessionFragment.this.appContext).getBoolean("prefsFirstTimeMove", true)) {
                        String[] messages = {
                                RecordingSessionFragment.this.appResources.getString(R.string.txt_one_time_alert_inform_recovery_title),
                                RecordingSessionFragment.this.appResources.getString(R.string.txt_one_time_alert_inform_recovery_message),
                                RecordingSessionFragment.this.appResources.getString(R.string.txt_ok_button)
                        };
                        DialogFactory.showTwoButtonDialog(RecordingSessionFragment.this.appContext, messages, RecordingSessionFragment.this.deleteDialogListener, DialogFactory.FileAction.NO_OP);
                        PreferenceManager.getDefaultSharedPreferences(RecordingSessionFragment.this.appContext).edit().putBoolean("prefsFirstTimeMove", false).apply();
                    }
                    analytics.consent.AnalyticsManager.tracker.loadRemoteConfig();
                }
            } else if (choice.equals(DialogFactory.FileAction.SAVE_IN_TALK_BACK)) {
                // The reference is cleared before finishing, since this dialog is done.
                talkBackDialog = null;
                finishRecording(currentRecording);
                ((MainTabsFragment) sessionHost).stopPlaybackTimers();
                ((MainTabsFragment) sessionHost).refreshRecordingList();
            }
        }

        // Any negative button, whatever its action, reopens the save dialog, so cancelling a
        // delete or a notice returns the user to naming the take.
        @Override
        public void onNegative(View source, DialogFactory.FileAction choice) {
            showSaveDialog();
        }
    };

    /**
     * Returns the stored firmware version, prefixed by the DSP version and "/" when DSP display is
     * allowed and that value is non-empty. For example, "D" and "F" give "D/F".
     */
    public String getDeviceVersionLabel() {
        String firmwareVersion = MediaStoreUtils.getPrefString(appContext, "latest_device_firmware_version", "");

        if (!checks.CollectionChecks.hidesDspVersion()) {
            String dspVersion = MediaStoreUtils.getPrefString(appContext, "latest_device_dsp_version", "");
            if (dspVersion != null && !dspVersion.isEmpty()) {
                firmwareVersion = dspVersion + "/" + firmwareVersion;
            }
        }

        return firmwareVersion;
    }


    /**
     * Returns 0 when the device is closed. Otherwise each channel's recorder peak is merged by max
     * into both reading slots, the requested slot is copied into levels and then zeroed. Each slot
     * therefore holds the highest peak since its own last read: peaks of 0.3 then 0.5 give 0.5 to
     * slot 0, and slot 1 keeps 0.5 until it is read.
     */
    public int readPeakLevels(float[] levels, int channelCount) {
        int value2;
        AudioDevice dev = AudioDeviceManager.INSTANCE.device;
        if (!dev.isOpen()) {
            return 0;
        }
        int devChannels = dev.getNumInputChannels();
        // The guard keeps indexes inside the 2x8 array and the caller's buffer; when it fails,
        // levels is left untouched but a channel count is still returned.
        if (recorderReady && channelCount >= 0 && channelCount < 2 && devChannels > 0 && devChannels <= 8 && devChannels <= levels.length) {
            int i = 0;
            // Equivalent to a loop over i from 0 to devChannels minus 1; value2 only carries
            // devChannels through unchanged.
            while (true) {
                value2 = devChannels;
                if (i < devChannels) {
                    float level = recorder.peakLevel(i);
                    for (int j = 0; j < 2; j++) {
                        peakLevels[j][i] = Math.max(peakLevels[j][i], level);
                    }
                    levels[i] = peakLevels[channelCount][i];
                    peakLevels[channelCount][i] = 0.0f;
                    i++;
                    devChannels = value2;
                } else {
                    devChannels = value2;
                    break;
                }
            }
        }
        // The override wins even when no levels were filled.
        if (channelOverride != 0) {
            return channelOverride;
        }
        return devChannels;
    }

    /**
     * Converts the recorder's milliseconds to seconds, for example 1500 ms to 1.5. Returns 0 when
     * there is no recorder.
     */
    public double getRecordTimeSeconds() {
        if (recorderReady) {
            return ((double) recorder.recTimeMs()) / 1000.0d;
        }
        return 0.0d;
    }

    /**
     * Builds a timestamp in the pattern yyyy-MM-dd HH.mm.ss with Locale.US, so digits stay ASCII,
     * then appends fileExtension.
     */
    public final String createDefaultFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date()));
        sb.append(fileExtension);
        return sb.toString();
    }

    /**
     * Preparation needs an activity, a recorder in IDLE or MONITORING state, and an open device
     * with at least one input channel; otherwise the call does nothing.
     */
    public void startRecorderAsync() {
        if (recordPrepared) {
            return;
        }
        final Activity activity = getActivity();
        AudioDevice dev = AudioDeviceManager.INSTANCE.device;
        if (activity != null && recorder != null && (recorder.getState() == AudioRecorder.State.IDLE || recorder.getState() == AudioRecorder.State.MONITORING) && recorderReady && dev.isOpen() && dev.getNumInputChannels() > 0) {
            new Thread (new Runnable() {
                @Override
                public void run() {
                    // The flag is set before prepare() runs, so a second call made during
                    // preparation returns early.
                    recordPrepared = true;
                    recorder.prepare(AudioDeviceManager.INSTANCE.device);
                    RecordingSessionFragment.this.recorder.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
                    // The record button is only enabled once preparation has finished, and this UI
                    // change must happen on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecordingFragment playbackFragment = ((MainTabsFragment) sessionHost).playbackFragment;
                            if (playbackFragment != null) {
                                playbackFragment.setRecordButtonEnabled(true);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * A recorder is created only when the audio service holder has a service; otherwise recorder
     * is null and recorderReady is false. Both peak slots are zeroed in either case.
     */
    public final void initRecorder() {
        AudioRecorderWrapper audioRecorderWrapper;
        MotivAudioProxyService audioService = AudioServiceHolder.audioService;
        if (audioService != null) {
            audioRecorderWrapper = new AudioRecorderWrapper(new ServiceAudioRecorder(AudioManager.createAudioRecorder(), audioService.stopCallback));
        } else {
            audioRecorderWrapper = null;
        }
        recorder = audioRecorderWrapper;
        recorderReady = recorder != null;
        for (int reading = 0; reading < 2; reading++) {
            for (int channel = 0; channel < 8; channel++) {
                peakLevels[reading][channel] = 0.0f;
            }
        }
    }

    public boolean isSaveDialogShowing() {
        return saveDialog != null && saveDialog.isShowing();
    }

    /**
     * Needs an activity; without one the file is not scanned.
     */
    public final void scanMediaFile(File file) {
        final String path = file.getAbsolutePath();
        Activity activity = getActivity();
        if (activity != null) {
            MediaScanHelper.updateDurationAfterScan(activity.getApplicationContext(), path, recordStartTime);
        }
    }

    /**
     * Called from onResume. A true result closes a showing save dialog, loads the pending
     * recording and asks for the talk-back save. A false result closes a showing talk-back dialog
     * and finishes the current recording.
     */
    public void handleDialogResult(boolean result) {
        if (result) {
            if (saveDialog != null && saveDialog.isShowing()) {
                saveDialog.dismiss();
                loadPendingRecording();
                showTalkBackSaveDialog();
                return;
            }
            return;
        }
        if (talkBackDialog != null && talkBackDialog.isShowing()) {
            talkBackDialog.dismiss();
            finishRecording(currentRecording);
            ((MainTabsFragment) sessionHost).stopPlaybackTimers();
            ((MainTabsFragment) sessionHost).refreshRecordingList();
        }
    }

    /**
     * Skipped when there is no recorder or it is already IDLE. An IllegalStateException from
     * release() is caught and leaves recordPrepared set.
     */
    public void releaseRecorder() {
        try {
            if (!recorderReady || recorder.getState() == AudioRecorder.State.IDLE) {
                return;
            }
            recorder.release();
            recordPrepared = false;
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Marks a reset as pending, clears the pending file fields and, when the host has a playback
     * fragment, shows the ready text and refreshes the remaining time.
     */
    public final void resetToReady() {
        resetPending = true;
        pendingFileName = null;
        pendingUri = null;
        pendingFile = null;
        if (sessionHost != null) {
            MainTabsFragment tabsFragment = (MainTabsFragment) sessionHost;
            if (tabsFragment.playbackFragment != null) {
                tabsFragment.playbackFragment.timerText.setText(R.string.txt_ready_to_record);
                tabsFragment.playbackFragment.updateTimeRemaining();
            }
        }
    }

    /**
     * Does nothing without an activity. Otherwise it resets the session, stores "rec_done", adds
     * the item to the recordings list, disables the record button and selects tab 2.
     */
    public final void finishRecording(RecordingItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            analytics.consent.AnalyticsManager.tracker.setCrashReportingEnabled(((MainTabsFragment) sessionHost).checkRecordingName(item.name));
            resetToReady();
            MediaStoreUtils.putBoolean(activity, "rec_done", true);
            MainTabsFragment tabs = (MainTabsFragment) sessionHost;
            tabs.setTabsVisible(!tabs.myRecordingsFragment.panelHidden);
            // A fresh NormalListMode is installed and exited before the new item is added, so
            // selection mode ends first.
            if (tabs.isSelectionMode()) {
                app.audio2.RecordingFragment runnable = tabs.myRecordingsFragment;
                app.audio2.RecordingFragment.NormalListMode mode = runnable.new NormalListMode(null);
                runnable.actionMode = mode;
                mode.exitNormalMode();
            }
            tabs.myRecordingsFragment.addRecording(item, true);
            tabs.playbackFragment.setRecordButtonEnabled(false);
            tabs.selectTab(2);
        }
    }

    /**
     * doRename and noTalkBackDialog are both false, so the item's info is stored only when the
     * name is a default one.
     */
    public final void loadPendingRecording() {
        currentRecording = createRecordingInfo(pendingFileName, false, false);
        ((MainTabsFragment) sessionHost).checkRecordingName(pendingFileName);
    }

    /**
     * When the activity is finishing, no dialog is shown and the pending file is only scanned.
     */
    public final void showSaveDialog() {
        Activity activity = getActivity();
        if (activity != null && activity.isFinishing()) {
            scanMediaFile(new File(storageDir, pendingFileName));
            return;
        }
        String[] messages = {
                appResources.getString(R.string.txt_save_recording_title),
                appResources.getString(R.string.txt_save_recording_message),
                appResources.getString(R.string.txt_recording_save_title),
                appResources.getString(R.string.txt_delete_button)
        };
        String filePath = storageDir + File.separator + pendingFileName;
        saveDialog = DialogFactory.showRenameDialog(
                getContext(),
                messages,
                filePath,
                -1,
                saveDialogListener,
                DialogFactory.FileAction.SAVE);
    }

    /**
     * Without an activity, appResources and the storage folders stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attached = true;
        resetPending = true;

        appContext = getActivity();
        if (appContext == null)
            return;

        appResources = appContext.getResources();
        storageDir = new File(MediaStoreUtils.getRecordingsPath(appContext));
        this.recentlyDeletedDir = new File(new StringBuilder().append(MediaStoreUtils.getRecordingsPath(appContext)).append(File.separator).append("RecentlyDeleted").toString());
    }

    /**
     * The title is empty; the OK button is tagged SAVE_IN_TALK_BACK, so deleteDialogListener
     * finishes the current recording.
     */
    public final void showTalkBackSaveDialog() {
        String[] messages = {"",
                getString(R.string.txt_talk_back_save_file_title),
                getString(R.string.txt_ok_button)
        };
        talkBackDialog = DialogFactory.showTwoButtonDialog(
                appContext,
                messages,
                deleteDialogListener,
                DialogFactory.FileAction.SAVE_IN_TALK_BACK
        );
    }

    /**
     * Reads the size from pendingUri before updating its media entry, then stores fileName as
     * pendingFileName. The extension is the text after the last dot, for example "a.b.m4a" gives
     * "m4a"; a name with no dot gives the whole name. When noTalkBackDialog is set, a TaskRunnable
     * is posted on the UI thread. When it is not set, info is stored only for default names.
     */
    public final RecordingItem createRecordingInfo(String fileName, boolean doRename, boolean noTalkBackDialog) {
        final long fileSize = MediaStoreUtils.getFileSize(appContext, pendingUri);

        MediaStoreUtils.updateMediaEntry(appContext, pendingUri, fileName, recordStartTime, fileSize, doRename);

        pendingFileName = fileName;
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

        long duration = MediaStoreUtils.normalizeDuration(recordStartTime);
        long dateAdded = MediaStoreUtils.getDateAdded(appContext, pendingUri);
        // For m4a files this takes the value from getStreamDuration; every other extension gets 0.
        int bpm = extension.equalsIgnoreCase("m4a") ? MediaStoreUtils.getStreamDuration(appContext, pendingUri, duration, fileSize) : 0;

        RecordingItem item = new RecordingItem(
                pendingUri,
                "Music/Motiv Recordings",
                fileName,
                dateAdded,
                MediaStoreUtils.formatFileSize(appContext, fileSize),
                fileSize,
                MediaStoreUtils.formatDuration(duration),
                null,
                extension,
                duration,
                0L,
                bpm);

        if (MediaStoreUtils.isDefaultName(pendingFileName)) {
            if (noTalkBackDialog) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(new TaskRunnable(this, item, 2));
            } else {
                MediaStoreUtils.storeRecordingInfo(appContext, fileName, item);
            }
        } else if (noTalkBackDialog) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new TaskRunnable(this, item, 2));
            }
        }
        return item;
    }

    /**
     * A pending restart resets the session and stops playback timers first. The activity flag is
     * then passed to handleDialogResult before super.onResume runs.
     */
    @Override
    public void onResume() {
        if (needsRestart) {
            resetToReady();
            ((MainTabsFragment) sessionHost).stopPlaybackTimers();
            this.needsRestart = false;
        }

        handleDialogResult(((MainTabsFragment) sessionHost).isActivityFlagSet());
        super.onResume();
    }
}
