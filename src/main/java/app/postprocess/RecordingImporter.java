/*
 * Adds a newly saved recording to the recordings list of the fragment registered as host, through
 * a shared, lazily created instance. importRecording builds a RecordingItem from the media store
 * details and posts it to the UI thread with ShowRecordingRunnable. It can first post removal of
 * an entry with the same file name. Nothing happens when no host is set or the host's activity is
 * gone.
 */
package app.postprocess;

import android.app.Activity;
import android.net.Uri;

import app.audio2.RecordingFragment;
import app.audio2.RecordingItem;
import app.audio2.ShowRecordingRunnable;
import app.core.MediaStoreUtils;

public class RecordingImporter {
    public ImportHost host;

    public interface ImportHost {
    }

    /**
     * Shared instance, created on the first call to getInstance.
     */
    public static RecordingImporter instance;

    public static RecordingImporter getInstance() {
        if(instance == null) {
            instance = new RecordingImporter();
        }

        return instance;
    }

    public void importRecording(Uri uri, String filename, long dateTaken, long duration, long modified, String extension, int old) {
        if(host != null) {
            // The host must be a RecordingFragment; any other ImportHost makes this cast throw
            // ClassCastException.
            RecordingFragment recordingFragment = (RecordingFragment) host;
            Activity activity = recordingFragment.getActivity();
            if (activity != null) {
                // With old == 1 only the first entry whose file name matches exactly
                // (case-sensitive) is removed before the new item is added, on the UI thread
                // like the add.
                if (old == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // replace an existing entry with the same file name
                            RecordingItem current = null;
                            for(RecordingItem rec : recordingFragment.recordings) {
                                if(filename.equals(rec.name)) {
                                    current = rec;
                                    break;
                                }
                            }
                            if(current != null) {
                                recordingFragment.recordings.remove(current);
                            }
                        }
                    });
                }

                // The duration is normalized before both the display text and the stream lookup
                // use it.
                duration = MediaStoreUtils.normalizeDuration(duration);
                String displayTime = MediaStoreUtils.formatDuration(duration);
                // Only an .m4a extension, in any letter case, gets an extra value from
                // getStreamDuration; every other extension gets 0.
                int m4aInfo = extension.equalsIgnoreCase(".m4a")
                        ? MediaStoreUtils.getStreamDuration(recordingFragment.context, uri, duration, dateTaken)
                        : 0;
                RecordingItem item = new RecordingItem(uri, "Music/Motiv Recordings", filename,
                        modified, MediaStoreUtils.formatFileSize(recordingFragment.context, dateTaken), dateTaken,
                        displayTime, null, extension, duration, 0L, m4aInfo);

                // Posted after any removal through the same runOnUiThread, so a replaced entry is
                // gone before the new one is shown.
                activity.runOnUiThread(new ShowRecordingRunnable(recordingFragment, item));
            }
        }
    }
}
