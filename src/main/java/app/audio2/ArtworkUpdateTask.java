/*
 * Removes the artwork from the fragment's current recording off the UI thread. It first asks
 * MediaStoreUtils.updateMedia to set the recording's display name to its existing value, and
 * removal happens only on a result of 1. A result of 2 blocks on the fragment's busyLock and
 * retries once if permissionGranted was set while waiting. With notify set, success is reported as
 * message 1 on the fragment's handler; without it, MediaTask mode 1 is posted to the UI thread at
 * the end, whatever the outcome.
 */
package app.audio2;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import analytics.consent.AnalyticsManager;
import analytics2.AmplitudeConverter;
import app.core.MediaStoreUtils;
import artwork.ArtworkTarget;

public final class ArtworkUpdateTask implements Runnable {
    public final RecordingFragment fragment;
    public final boolean notify;

    public ArtworkUpdateTask(RecordingFragment fragment, boolean notify) {
        this.fragment = fragment;
        this.notify = notify;
    }

    @Override
    public final void run() {
        RecordingFragment fragment = this.fragment;
        boolean notify = this.notify;
        // currentIndex is used without a bounds check, so it must point at an existing recording.
        RecordingItem recording = fragment.recordings.get(fragment.currentIndex);
        String path = MediaStoreUtils.getFilePath(fragment.context, recording.uri);
        final ArtworkTarget callback = AmplitudeConverter.createArtworkTarget(fragment.context, path);
        Uri uri = recording.uri;
        String filename = recording.name;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        int status = MediaStoreUtils.updateMedia(fragment.context, uri, values, 2009);
        if (status == 1) {
            callback.removeArtwork();
            AnalyticsManager.tracker.logArtworkRemoved(true);
            if (notify) {
                Message msg = fragment.handler.obtainMessage(1);
                fragment.handler.sendMessage(msg);
            }
        } else if (status == 2) {
            try {
                // wait() releases busyLock until another thread notifies it; permissionGranted is
                // cleared first so a true value left from an earlier request cannot trigger the
                // retry.
                synchronized (fragment.busyLock) {
                    fragment.permissionGranted = false;
                    fragment.busyLock.wait();
                    // Try again once permission is granted
                    if (fragment.permissionGranted) {
                        status = MediaStoreUtils.updateMedia(fragment.context, uri, values, 2009);
                        if (status == 1) {
                            callback.removeArtwork();
                            AnalyticsManager.tracker.logArtworkRemoved(true);
                            if (notify) {
                                Message msg = fragment.handler.obtainMessage(1);
                                fragment.handler.sendMessage(msg);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt skips the retry, but the UI post below still runs when notify is
                // false.
                Log.i("MyRecordingFragment", "deleteThumbnailTask(): InterruptedException caught while waiting");
            }
        } else { // failure
            AnalyticsManager.tracker.logArtworkRemoved(false);
        }
        if (!notify) {
            fragment.getActivity().runOnUiThread(new MediaTask(fragment, 1));
        }
    }
}
