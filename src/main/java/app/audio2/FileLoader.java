/*
 * Loads recordings from the media store on a background thread and splits them into active and
 * recently deleted lists, returned as a two-element array with the active list first. Each cursor
 * row becomes a RecordingItem built from its content uri, path, name, size, duration and bitrate.
 * Rows with no duration in either the cursor or the media file are not listed, and can block the
 * loader until another thread calls notify on this loader object.
 */
package app.audio2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;

import java.util.ArrayList;

public class FileLoader extends AsyncTaskLoader<ArrayList<RecordingItem>[]> {
    public ArrayList<RecordingItem> files;
    public ArrayList<RecordingItem> deletedFiles;
    /**
     * Set by whoever wakes the waiting loader, to request a second status update for the same uri.
     */
    public boolean retryNeeded;
    public Context context;

    public FileLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public ArrayList<RecordingItem>[] loadInBackground() {
        // Both lists are rebuilt on every load, so results from an earlier load never carry over.
        this.files = new ArrayList<>();
        this.deletedFiles = new ArrayList<>();
        ArrayList[] lists = new ArrayList[2];
        Cursor mediaCursor = MediaFileUtils.queryRecordingsByName(this.context, null);
        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            String[] projection = MediaStoreUtils.PROJECTION;
            // Column indexes come from fixed PROJECTION slots, so the query must return those
            // columns.
            int columnAlbum = mediaCursor.getColumnIndex(projection[0]);
            int columnSize = mediaCursor.getColumnIndex(projection[2]);
            int columnDuration = mediaCursor.getColumnIndex(projection[3]);
            int columnBitrate = mediaCursor.getColumnIndex(projection[4]);
            int columnData = mediaCursor.getColumnIndex(projection[8]);
            int columnName = mediaCursor.getColumnIndex(projection[6]);
            int columnId = mediaCursor.getColumnIndex(projection[5]);
            do {
                long rowId = mediaCursor.getLong(columnId);
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rowId);
                String location = mediaCursor.getString(columnData);
                String extension = mediaCursor.getString(columnName);
                long duration = mediaCursor.getLong(columnDuration);
                // A cursor duration of 0 falls back to reading the uri; only when that also gives
                // 0 is the row skipped.
                if (duration == 0 && (duration = MediaStoreUtils.getDuration(this.context, uri)) == 0) {
                    // When updateStatus returns 2 the thread waits on this loader's monitor;
                    // retryNeeded is cleared first, so only a waker that sets it causes the second
                    // update.
                    if (MediaStoreUtils.updateStatus(this.context, uri, 2001) == 2) {
                        // Wait to be notified, then retry if requested
                        try {
                            synchronized (this) {
                                retryNeeded = false;
                                wait();
                                if (retryNeeded) {
                                    MediaStoreUtils.updateStatus(this.context, uri, 2001);
                                }
                            }
                        } catch (InterruptedException e) {
                            Log.i("FileLoaderScopedStorage", "deleteMarkedFiles(): InterruptedException caught while waiting");
                        }
                    }
                } else {
                    long year = MediaStoreUtils.normalizeDuration(duration);
                    String date = MediaStoreUtils.formatDuration(year);
                    long size = mediaCursor.getLong(columnSize);
                    long bitrate = mediaCursor.getLong(columnBitrate);
                    String sizeFormatted = MediaStoreUtils.formatFileSize(this.context, size);
                    long album = mediaCursor.getLong(columnAlbum);
                    // The extension is the text after the last dot; a name with no dot yields the
                    // whole name, since lastIndexOf gives -1 and substring starts at 0.
                    String ext = extension.substring(extension.lastIndexOf(".") + 1);
                    // Only m4a rows compute this value; every other row passes 0.
                    int m4aBitrate = ext.equalsIgnoreCase("m4a") ? MediaStoreUtils.getStreamDuration(this.context, uri, year, size) : 0;
                    // Under RecentlyDeleted only names containing "@del" are kept; other rows
                    // there go to neither list.
                    if (location.contains("RecentlyDeleted")) {
                        if (extension.contains("@del")) {
                            this.deletedFiles.add(new RecordingItem(uri, location, extension, album, sizeFormatted, size, date, null, ext, year, bitrate, m4aBitrate));
                        }
                    } else {
                        this.files.add(new RecordingItem(uri, location, extension, album, sizeFormatted, size, date, null, ext, year, bitrate, m4aBitrate));
                    }
                }
            } while (mediaCursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        lists[0] = this.files;
        lists[1] = this.deletedFiles;
        return lists;
    }
}
