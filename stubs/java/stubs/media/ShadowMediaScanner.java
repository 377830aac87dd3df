/*
 * Scans synchronously on the caller's thread and calls the callback before scanFile returns, where
 * Android's scanner works in the background; every file goes into the audio table, whatever its
 * type.
 */
package stubs.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stands in for the system's media scanner (MediaScannerConnection.scanFile), as a Robolectric
 * shadow: a scanned file under the storage root gets its MediaStore row, with its folder, name
 * and type, in whatever provider serves the "media" authority.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        String root = MediaStoreProvider.root() + "/";
        for (String path : paths) {
            File file = new File(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParent().substring(root.length()));
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1)));
            Uri uri = null;
            try (Cursor row = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (row != null && row.moveToFirst()) {
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getString(0));
                    context.getContentResolver().update(uri, values, null, null);
                }
            }
            if (uri == null) {
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
