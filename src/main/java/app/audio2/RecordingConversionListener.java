/*
 * Drives the UI side of a queue of file conversions for RecordingFragment, posting each converter
 * callback's work to the UI thread where the views are touched. State lives on the fragment:
 * conversionIndex picks the current entry of pendingConversionList, conversionRunning marks a
 * batch in progress, and progressDialog is kept across files, so the first start creates it and
 * later starts only relabel it. Each finished file is added to the recordings list, then the next
 * pending entry is started. When the queue runs out, the batch ends: the dialog is dismissed,
 * playback stopped and the pending list cleared. Cancellation hands the same reset to
 * ResetConversionRunnable.
 */
package app.audio2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.galrera.motiv.R;

import java.io.File;

import app.audio.FileConversionBase;
import app.core.CancelClickListener;
import app.core.DialogFactory;
import app.core.MediaStoreUtils;
import app.core.ProgressDialog2;
import app.main.MainTabsFragment;

public class RecordingConversionListener implements FileConversionBase.ConversionListener {

    public final RecordingFragment fragment;
    /**
     * Label shown in the dialog message at start; onComplete and onResult shadow it with their own
     * name parameter.
     */
    public final String name;

    public RecordingConversionListener(RecordingFragment fragment, String name) {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public void onStart() {
        Activity activity = fragment.getActivity();
        // When the fragment is detached the callback only logs, so conversionRunning is not set
        // and no dialog appears.
        if (activity == null) {
            Log.e("MyRecordingFragment", "onConversionStarted(): no activity");
        } else {
            // Set on the calling thread before the UI work is posted, so it is already true when
            // onStart returns.
            fragment.conversionRunning = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // One-based position shown to the user, e.g. conversionIndex 2 with 5 pending
                    // files shows "3 of 5".
                    int count = fragment.conversionIndex + 1;
                    Context context = fragment.getContext();
                    if (context == null) {
                        Log.e("MyRecordingFragment", "showConversionDialog(): no context");
                    } else {
                        ProgressDialog2 dialog = fragment.progressDialog;
                        // No dialog yet means this is the first file of the batch.
                        if (dialog == null) {
                            // First file of the batch: create and show the progress dialog
                            dialog = fragment.progressDialog = new ProgressDialog2(context, false);
                            String title = fragment.context.getResources().getString(R.string.txt_conversion_title);
                            dialog.titleView.setText(title);
                            dialog.messageView.setText(name);
                            dialog.messageView.setVisibility(View.VISIBLE);
                            // Back and outside touches cannot close it; the cancel button is the
                            // only exit, and it goes through ProgressCancelHandler.
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            // Determinate 0–100 bar, matching the percent values passed to
                            // setPercentProgress.
                            dialog.progressBar.setIndeterminate(false);
                            dialog.progressBar.setMax(100);
                            dialog.setCountText(1, fragment.pendingConversionList.size());
                            dialog.cancelCallback = new ProgressCancelHandler(fragment);
                            dialog.cancelButton.setOnClickListener(new CancelClickListener(dialog));
                            dialog.show();
                        } else {
                            dialog.messageView.setText(name);
                            dialog.messageView.setVisibility(View.VISIBLE);
                        }
                        // Runs for both new and reused dialogs, so each file starts at 0 and the
                        // provisional "1 of N" count is replaced by the real position.
                        dialog.setPercentProgress(0);
                        dialog.setCountText(count, fragment.pendingConversionList.size());
                    }
                }
            });
        }
    }

    @Override
    public void onProgress(int progress) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            Log.e("MyRecordingFragment", "onConversionProgressChange(): no activity");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog2 dialog = fragment.progressDialog;
                    // The dialog can be dismissed by cancel or batch end before this queued
                    // runnable runs; the progress value is then dropped.
                    if (dialog != null) {
                        dialog.setPercentProgress(progress);
                    }
                }
            });
        }
    }

    @Override
    public void onComplete(Uri uri, String name, long totalDuration) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            Log.e("MyRecordingFragment", "onConversionComplete(): no activity");
        } else {
            // Cleared on the callback thread before any UI work, even when the output turns out
            // empty.
            MediaStoreUtils.setConversionFlag(fragment.context, false);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A zero duration skips adding the output, but the queue below still advances.
                    if (totalDuration != 0) {
                        MediaStoreUtils.setRecordingMetadata(fragment.context, uri, name, totalDuration, 0);
                        // Metadata and extras are copied from the playback source onto the new
                        // output uri.
                        MediaStoreUtils.copyMetadata(fragment.context, fragment.playbackUri, uri, name);
                        MediaStoreUtils.copyMediaExtras(fragment.context, fragment.playbackUri, uri);
                        // Create a RecordingItem
                        long mediaStoreId = MediaStoreUtils.getFileSize(fragment.context, uri);
                        // Takes the text after the last dot; a name with no dot yields the whole
                        // name, since -1 + 1 = 0.
                        String newExt = name.substring(name.lastIndexOf(".") + 1);
                        long size = MediaStoreUtils.normalizeDuration(totalDuration);
                        long dateTaken = MediaStoreUtils.getDateModified(fragment.context, uri);
                        String path = "Music/Motiv Recordings";
                        long audioId = 0;
                        int m4aInfo = 0;
                        // Only m4a output gets this stream value; other formats keep 0.
                        if (newExt.equalsIgnoreCase("m4a"))
                            m4aInfo = MediaStoreUtils.getStreamDuration(fragment.context, uri, size, mediaStoreId);
                        RecordingItem newFile = new RecordingItem(uri, path, name, dateTaken,
                                MediaStoreUtils.formatFileSize(fragment.context, mediaStoreId), mediaStoreId,
                                MediaStoreUtils.formatDuration(size), null, newExt, size, audioId, m4aInfo);
                        fragment.addRecording(newFile, false);
                        // Sorting after the add puts the new item at its sorted position before
                        // the adapter redraws.
                        fragment.sortRecordings(fragment.recordings);
                        fragment.listAdapter.notifyDataSetChanged();
                        fragment.layoutManager.scrollToPosition(fragment.currentIndex);
                    }
                    // Advances on every completion. For example, with 3 pending files the third
                    // completion makes the index 3, and 3 > 3 is false, so the batch ends.
                    fragment.conversionIndex++;
                    if (fragment.pendingConversionList.size() > fragment.conversionIndex) {
                        fragment.startConversionOf(fragment.pendingConversionList.get(fragment.conversionIndex));
                    } else {
                        fragment.conversionRunning = false;
                        RecordingFragment.dismissProgressDialog(fragment);
                        // If the batch index starts at 0, this exceeds 1 only after two or more
                        // files, so a single conversion shows no summary dialog.
                        if (fragment.conversionIndex > 1) {
                            String textMessage = fragment.appResources.getString(R.string.txt_conversion_success_title);
                            String okButton = fragment.appResources.getString(R.string.txt_ok_button);
                            String[] labels = {"", textMessage, okButton};
                            DialogFactory.showTwoButtonDialog(fragment.context, labels, fragment.dialogActionListener, DialogFactory.FileAction.NO_OP);
                        }
                        fragment.stopPlayback();
                        // Leaves selection mode in both the host and the fragment; the host must
                        // be a MainTabsFragment or the cast throws ClassCastException.
                        if (fragment.panelHidden) {
                            ((MainTabsFragment) fragment.host).exitSelectMode();
                            fragment.setSelectionMode(true, true);
                        }
                        // Cleared last, after every step above has read the pending list.
                        RecordingFragment.clearPendingConversion(fragment);
                    }
                }
            });
        }
    }

    /**
     * Path-based counterpart of onComplete: name is a file path, the item is built by
     * createRecordingItem, and the list is sorted before the add. The end-of-batch handling is the
     * same.
     */
    @Override
    public void onResult(String name, long totalDuration) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            Log.e("MyRecordingFragment", "onConversionComplete(): no activity");
        } else {
            MediaStoreUtils.setConversionFlag(fragment.context, false);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (totalDuration != 0) {
                        File newPath = new File(name);
                        fragment.sortRecordings(fragment.recordings);
                        RecordingItem newFile = MediaStoreUtils.createRecordingItem(fragment.context, newPath, totalDuration);
                        fragment.addRecording(newFile, false);
                        // Reads back whatever item now sits at currentIndex and shows it.
                        newFile = fragment.recordings.get(fragment.currentIndex);
                        fragment.showRecording(newFile, false);
                    }
                    fragment.conversionIndex++;
                    if (fragment.pendingConversionList.size() > fragment.conversionIndex) {
                        fragment.startConversionOf(fragment.pendingConversionList.get(fragment.conversionIndex));
                    } else {
                        fragment.conversionRunning = false;
                        RecordingFragment.dismissProgressDialog(fragment);
                        if (fragment.conversionIndex > 1) {
                            String textMessage = fragment.appResources.getString(R.string.txt_conversion_success_title);
                            String okButton = fragment.appResources.getString(R.string.txt_ok_button);
                            String[] labels = {"", textMessage, okButton};
                            DialogFactory.showTwoButtonDialog(fragment.context, labels, fragment.dialogActionListener, DialogFactory.FileAction.NO_OP);
                        }
                        fragment.stopPlayback();
                        if (fragment.panelHidden) {
                            ((MainTabsFragment) fragment.host).exitSelectMode();
                            fragment.setSelectionMode(true, true);
                        }
                        RecordingFragment.clearPendingConversion(fragment);
                    }
                }
            });
        }
    }

    @Override
    public void onCancelled(Uri uri) {
        // Cleared even when the fragment is detached; without an activity the UI reset never runs,
        // so conversionRunning keeps its value.
        MediaStoreUtils.setConversionFlag(fragment.context, false);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ResetConversionRunnable(fragment));
        }
    }
}
