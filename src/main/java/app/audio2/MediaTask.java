/*
 * The mode chooses one of three jobs. Mode 0 copies album art from extracted image files into the
 * audio files of the fragment's moved and deleted recordings. It gets write access one file at a
 * time or through one batched MediaStore write request, then deletes those image files, posts
 * DispatchRunnable mode 2 to the UI thread and stores albumart_migrated as false. Mode 1 refreshes
 * the fragment's album art while holding progressLock. Any other mode announces a visible snackbar
 * for accessibility. The target's type must match the mode, or the cast throws ClassCastException.
 */
package app.audio2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;

import analytics2.AmplitudeConverter;
import app.core.AndroidVersion;
import app.core.MediaStoreUtils;
import app.motiv.callbacks.DispatchRunnable;
import artwork.ArtworkCallback;
import artwork.ArtworkTarget;
import prefs.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Runs one of several fragment and activity tasks, chosen by mode.
 */
public final class MediaTask implements Runnable {
    /**
     * Values other than 0 and 1 all take the snackbar branch.
     */
    public final int mode;
    /**
     * A RecordingFragment for modes 0 and 1, and a MotivActivity.SnackbarCallback otherwise.
     */
    public final Object target;

    public MediaTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: // startMigrateThumbnailTask
                RecordingFragment fragment = (RecordingFragment) target;
                Objects.requireNonNull(fragment);
                // The map is keyed by RecordingItem, so an item in both lists keeps the path found
                // while scanning deletedRecordings. Recordings with no art path are left out.
                HashMap<RecordingItem, String> albumArtMap = new HashMap<>();
                for (RecordingItem recording : fragment.movedRecordings) {
                    String path = MediaStoreUtils.findAlbumArtPath(fragment.getContext(), recording.name);
                    if (path != null) {
                        albumArtMap.put(recording, path);
                    }
                }
                for (RecordingItem recording : fragment.deletedRecordings) {
                    String path = MediaStoreUtils.findAlbumArtPath(fragment.getContext(), recording.name);
                    if (path != null) {
                        albumArtMap.put(recording, path);
                    }
                }
                // When no art is found, the whole copy is skipped, but the preference below is
                // still written.
                if (albumArtMap.size() > 0) {
                    HashMap<RecordingItem, String> artBuffer = new HashMap<>();
                    ArrayList<Uri> uriBuffer = new ArrayList<>();
                    // Deferral needs Android 11 or newer and at least two files. A single
                    // recording is always updated with deferNotification false.
                    boolean deferNotification = AndroidVersion.isAndroid11OrNewer() && (albumArtMap.size() > 1);
                    for (Map.Entry<RecordingItem, String> entry : albumArtMap.entrySet()) {
                        RecordingItem recording = entry.getKey();
                        Uri uri = recording.uri;
                        String filename = recording.name;
                        String filePath = entry.getValue();
                        // Status 1 writes this bitmap only when it is non-null.
                        Bitmap bitmap = fragment.loadAlbumArt(Uri.fromFile(new File(filePath)));
                        String path = MediaStoreUtils.getFilePath(fragment.context, uri);
                        final ArtworkTarget callback = AmplitudeConverter.createArtworkTarget(fragment.context, path);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                        // On status 1 the art is written now. Status 3 defers the file to one
                        // combined write request, and status 2 blocks for a single-file permission
                        // answer. Any other status leaves the file without artwork.
                        int status = MediaStoreUtils.updateMediaInBatch(fragment.context, uri, values, 2009, deferNotification);
                        if (status == 1) {
                            if (bitmap != null) {
                                ((ArtworkCallback) callback).setArtwork(bitmap);
                            }
                        } else if (status == 3) {
                            // Coalesce into one write request below
                            artBuffer.put(recording, filePath);
                            uriBuffer.add(uri);
                        } else if (status == 2) {
                            // Wait for the answer to the permission request
                            try {
                                synchronized (fragment.busyLock) {
                                    fragment.permissionGranted = false;
                                    // Each status-2 file stops the loop until busyLock is
                                    // notified, so running mode 0 on the UI thread would block
                                    // that thread.
                                    fragment.busyLock.wait();
                                    // Try again once permission is granted
                                    if (fragment.permissionGranted) {
                                        // The retry uses updateMedia, not the batch variant.
                                        status = MediaStoreUtils.updateMedia(fragment.context, uri, values, 2009);
                                        if (status == 1) {
                                            if (!((ArtworkCallback) callback).setArtwork(bitmap)) {
                                                Log.e("MyRecordingFragment", "doInBackground: Failure to add album art to file.");
                                            }
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                Log.i("MyRecordingFragment", "startMigrateThumbnailTask(): InterruptedException caught while waiting");
                            }
                        }
                    }
                    if (artBuffer.size() > 0) {
                        // MediaStore.createWriteRequest needs Android 11 or newer; one request
                        // covers every URI buffered with status 3.
                        PendingIntent pendingIntent = MediaStore.createWriteRequest(fragment.context.getContentResolver(), uriBuffer);
                        IntentSender intentSender = pendingIntent.getIntentSender();
                        Activity activity = (Activity) fragment.context;
                        boolean requestSent = false;
                        try {
                            activity.startIntentSenderForResult(intentSender, 2009,
                                    null, 0, 0, 0, null);
                            requestSent = true;
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("MyRecordingFragment", "processMultiMoveBatchPermission(): IntentSender.SendIntentException e = " + e.toString());
                        }
                        try {
                            synchronized (fragment.busyLock) {
                                // When the request could not be sent there is no wait, so the flag
                                // stays false and the buffered files get no artwork.
                                fragment.permissionGranted = false;
                                if (requestSent) {
                                    fragment.busyLock.wait();
                                }
                                if (fragment.permissionGranted) {
                                    // Permission granted: write the artwork to every buffered file
                                    for (Map.Entry<RecordingItem, String> entry : artBuffer.entrySet()) {
                                        RecordingItem item = entry.getKey();
                                        Uri uri = item.uri;
                                        String filePath = entry.getValue();
                                        // The bitmap is loaded again because artBuffer keeps only
                                        // the image file paths.
                                        Bitmap bitmap = fragment.loadAlbumArt(Uri.fromFile(new File(filePath)));
                                        String path = MediaStoreUtils.getFilePath(fragment.context, uri);
                                        ArtworkTarget callback = AmplitudeConverter.createArtworkTarget(fragment.context, path);
                                        if (bitmap != null) {
                                            ((ArtworkCallback) callback).setArtwork(bitmap);
                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            Log.i("MyRecordingFragment", "processMultiMoveBatchPermission(): InterruptedException caught while waiting");
                        }
                    }
                    // Delete the extracted album art files
                    for (Map.Entry<RecordingItem, String> entry : albumArtMap.entrySet()) {
                        // Runs for every file in albumArtMap, whether its artwork was written,
                        // skipped or denied.
                        String filePath = entry.getValue();
                        if (filePath != null) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    // Posted only when some album art was found.
                    fragment.getActivity().runOnUiThread(new DispatchRunnable(fragment, 2));
                }
                SharedPreferences prefs = PreferenceHelper.getPreferences(fragment.context);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as false on every mode 0 run, after any waiting above has finished.
                editor.putBoolean("albumart_migrated", false);
                editor.apply();
                break;
            case 1:
                fragment = (RecordingFragment) target;
                // Holding progressLock keeps updateAlbumArt from overlapping other code that
                // synchronizes on that lock.
                synchronized (fragment.progressLock) {
                    fragment.updateAlbumArt();
                }
                break;
            default: // Announce the visible snackbar to accessibility services
                MotivActivity.SnackbarCallback callback = (MotivActivity.SnackbarCallback) target;
                Snackbar snackbar = callback.activity.snackbar;
                // Nothing is announced when there is no snackbar or it is neither shown nor
                // queued.
                if (snackbar != null && snackbar.isShownOrQueued()) {
                    View view = callback.activity.snackbar.getView().findViewById(R.id.snackbar_text);
                    // The focus event goes first to the text child and then to the snackbar view itself.
                    // After that, playback accessibility is refreshed with the touch-exploration
                    // flag.
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    callback.activity.snackbar.getView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    callback.activity.recordFragment.playbackFragment.showRecordDone(callback.activity.touchExplorationEnabled,
                            false);
                }
                break;
        }
    }
}
