/*
 * Asks the media scanner to index one file, then writes the given duration into the DURATION
 * column of the entry the scan produced. The scan is asynchronous: the method returns at once, and
 * the update runs later in the completion callback. If the scan yields no content URI, the
 * duration is only logged, not stored.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

//scan file with MediaScanner and store its duration
public class MediaScanHelper {

    public static void updateDurationAfterScan(final Context context, String filePath, final long duration) {
        final String[] filePaths = { filePath };
        MediaScannerConnection.scanFile(context, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri contentUri) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DURATION, duration);
                // The update is limited to the row whose DATA path equals the scanned path.
                String where = MediaStore.MediaColumns.DATA + " = ?";
                String[] scannedPaths = { path };
                if (context != null && contentUri != null) context.getContentResolver().update(contentUri, values, where, scannedPaths);
                else Log.i("MediaScannerHelper", "onScanCompleted() no album art: path = " + path + " uri = " + contentUri);
            }
        });
    }

}
