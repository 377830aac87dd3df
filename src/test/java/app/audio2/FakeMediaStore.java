package app.audio2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test stand-in for the system's MediaStore audio table: rows in an in-memory SQLite table, the
 * file path (_data) following relative_path and _display_name; a row's file lies at that path
 * under the app's cache folder.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT,"
                + " relative_path TEXT, _data TEXT, date_modified INTEGER, date_added INTEGER, _size INTEGER,"
                + " duration INTEGER, album_id INTEGER, mime_type TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    // Inserts a published recording and returns its uri.
    public Uri add(String folder, String name, String mimeType, long date, long size, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, date);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    // Folder and name of the row, or null without one.
    public String row(Uri uri) {
        Cursor cursor = query(uri, new String[]{"relative_path", "_display_name"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) + "/" + cursor.getString(1) : null;
        } finally {
            cursor.close();
        }
    }

    private static String where(Uri uri, String selection) {
        if (!uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("\\d+")) {
            String id = "_id=" + uri.getLastPathSegment();
            return selection == null ? id : id + " AND (" + selection + ")";
        }
        return selection;
    }

    private void updatePaths() {
        db.execSQL("UPDATE audio SET _data = '/storage/emulated/0/' || relative_path || '/' || _display_name");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("audio", null, values);
        updatePaths();
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("audio", values, where(uri, selection), selectionArgs);
        updatePaths();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", where(uri, selection), selectionArgs);
    }

    // The row's file, at its _data path under the cache folder.
    public File file(Uri uri) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (!cursor.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            File file = new File(getContext().getCacheDir(), cursor.getString(0));
            file.getParentFile().mkdirs();
            return file;
        } finally {
            cursor.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
