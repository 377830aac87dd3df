/*
 * Runs one of three jobs chosen by type, with first and second cast to the objects that job needs.
 * Type 0 reacts to an AudioDevice state for a DeviceListener. Type 1 loads album art for a
 * RecordingFragment, updates the current recording's MediaStore entry and posts an ArtworkSetTask.
 * Any other type finishes a recording on a RecordingSessionFragment. Type 1 can block in
 * busyLock.wait() until another thread notifies, which would stall whatever thread runs it.
 */
package app.motiv.callbacks;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import analytics2.AmplitudeConverter;
import artwork.ArtworkTarget;
import app.audio2.ArtworkSetTask;
import app.audio2.MainUiTask;
import app.audio2.RecordingFragment;
import app.audio2.RecordingItem;
import app.core.MediaStoreUtils;
import app.recording.RecordingSessionFragment;

/**
 * Provides a Runnable for several tasks, where 'type' selects the task.
 */
public final class TaskRunnable implements Runnable {
    public final int type;

    public final Object first;
    public final Object second;

    public TaskRunnable(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
            {
                MotivActivity.DeviceListener listener =
                        (MotivActivity.DeviceListener) first;
                AudioDevice device = (AudioDevice) second;

                // A playing device is reported to the recordings list. Otherwise the device
                // manager refreshes only when AudioDeviceManager.INSTANCE holds a device.
                if (device.isPlaying()) {
                    listener.activity.recordFragment.myRecordingsFragment.onDevicePlaying();
                } else if (AudioDeviceManager.INSTANCE.device != null) {
                    listener.activity.deviceManager.refreshEq(false);
                }
                break;
            }
            case 1:
            {
                RecordingFragment fragment = (RecordingFragment) first;
                Uri uri = (Uri) second;

                // MainUiTask type 0 is queued on the UI thread before the art is loaded on this
                // thread.
                fragment.getActivity().runOnUiThread(new MainUiTask(fragment,0));

                // When no artwork is loaded, nothing further happens.
                Bitmap artwork = fragment.loadAlbumArt(uri);
                if (artwork != null) {
                    // The item at currentIndex is the one updated, so the index must be valid for
                    // recordings at this point.
                    RecordingItem item = fragment.recordings.get(fragment.currentIndex);
                    String fileNameWithoutExt =
                            MediaStoreUtils.getBaseName(fragment.context, item.uri);
                    ArtworkTarget artworkTarget =
                            AmplitudeConverter.findArtworkTarget(fragment.context,
                                    fileNameWithoutExt);
                    // Without a matching artwork target the loaded artwork is discarded.
                    if (artworkTarget != null) {
                        Uri mediaStoreUri = item.uri;
                        String displayName = item.name;
                        ContentValues values = new ContentValues();
                        values.put("_display_name", displayName);
                        // The entry's own display name is written back. A result of 1 posts
                        // ArtworkSetTask after 50 ms, 2 waits for the user's permission, and any
                        // other result drops the artwork.
                        int resCode =
                                MediaStoreUtils.updateMedia(fragment.context, mediaStoreUri,
                                        values, 2009);
                        if (resCode == 1) {
                            fragment.handler.postDelayed(
                                    new ArtworkSetTask(fragment, artworkTarget, artwork),
                                    50L);
                        } else if (resCode == 2) {
                            // Wait for the user's permission.
                            try {
                                // permissionGranted is cleared before waiting, so the update is
                                // retried once only if the notifying thread sets it to true; a
                                // denial or a spurious wakeup ends the attempt.
                                synchronized (fragment.busyLock) {
                                    fragment.permissionGranted = false;
                                    fragment.busyLock.wait();
                                    if (fragment.permissionGranted) {
                                        resCode = MediaStoreUtils.updateMedia(fragment.context,
                                                mediaStoreUri, values, 2009);
                                        if (resCode == 1) {
                                            fragment.handler.postDelayed(
                                                    new ArtworkSetTask(
                                                            fragment, artworkTarget, artwork),
                                                            50L);
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                // An interrupt abandons the artwork update and is only logged.
                                Log.i("MyRecordingFragment", "userPermissionSyncObj(): InterruptedException "
                                        + "caught while waiting");
                            }
                        }
                    }
                }
                break;
            }
            default:
            {
                RecordingSessionFragment fragment = (RecordingSessionFragment) first;
                RecordingItem item = (RecordingItem) second;

                fragment.finishRecording(item);
                break;
            }
        }
    }
}
