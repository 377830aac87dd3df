package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the system's media provider (MediaStore, authority "media"), which Robolectric
 * lacks, as far as the app calls it: the audio table's rows in SQLite, each row's file at its
 * _data path (storage root + relative_path + display name). List queries leave pending rows out;
 * publishing a row (is_pending 0) reads its file's size, date and duration; a new name or
 * relative_path moves the file; a delete removes row and file; an insert, rename or move to a name
 * that another row or file holds in its folder gets " (n)" before the extension.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT,"
                + " relative_path TEXT, _data TEXT, date_modified INTEGER, date_added INTEGER, _size INTEGER,"
                + " duration INTEGER, album_id INTEGER, mime_type TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    // The storage root that the app's public folders lie in (Robolectric's
    // getExternalStorageDirectory is another folder).
    static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
    }

    private static String path(String folder, String name) {
        return root() + "/" + folder + name;
    }

    // The system keeps relative paths with a closing "/"; audio without one goes to Music/.
    private static String folder(String relativePath) {
        String folder = relativePath == null ? Environment.DIRECTORY_MUSIC : relativePath;
        return folder.endsWith("/") ? folder : folder + "/";
    }

    // An item uri selects its row, pending or not; a list uri leaves pending rows out.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = "is_pending=0";
        if (uri.getLastPathSegment().matches("\\d+")) {
            where = "_id=?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
            args.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        }
        return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String folder = folder(values.getAsString(MediaColumns.RELATIVE_PATH));
        // The scanner's row (its _data given) is its file's.
        String name = unique(folder, values.getAsString(MediaColumns.DISPLAY_NAME), values.getAsString(MediaColumns.DATA));
        values.put(MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaColumns.DISPLAY_NAME, name);
        values.put(MediaColumns.DATA, path(folder, name));
        values.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        long id = db.insert("audio", null, values);
        if (!Integer.valueOf(1).equals(values.getAsInteger(MediaColumns.IS_PENDING))) {
            publish(id, new File(values.getAsString(MediaColumns.DATA)));
        }
        return ContentUris.withAppendedId(uri, id);
    }

    // A name that another row or another file holds in the folder gets " (n)" before its extension.
    private String unique(String folder, String given, String own) {
        String name = given;
        int dot = given.lastIndexOf('.') < 0 ? given.length() : given.lastIndexOf('.');
        for (int n = 1; DatabaseUtils.queryNumEntries(db, "audio", "relative_path=? AND _display_name=? AND _data!=?",
                new String[]{folder, name, own == null ? "" : own}) > 0 || !path(folder, name).equals(own) && new File(path(folder, name)).exists(); n++) {
            name = given.substring(0, dot) + " (" + n + ")" + given.substring(dot);
        }
        return name;
    }

    // What the media scanner reads from a published file; a duration it cannot read stays as given.
    private void publish(long id, File file) {
        ContentValues scanned = new ContentValues();
        scanned.put(MediaColumns.SIZE, file.length());
        scanned.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                scanned.put(MediaColumns.DURATION, Long.parseLong(duration));
            }
            retriever.release();
        } catch (RuntimeException | IOException e) {
            // not a media file: size and date only
        }
        db.update("audio", scanned, "_id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        String[] columns = {"_id", "relative_path", "_display_name", "_data"};
        try (Cursor rows = query(uri, columns, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                ContentValues row = new ContentValues(values);
                File file = new File(rows.getString(3));
                if (values.containsKey(MediaColumns.DISPLAY_NAME) || values.containsKey(MediaColumns.RELATIVE_PATH)) {
                    String folder = folder(values.containsKey(MediaColumns.RELATIVE_PATH)
                            ? values.getAsString(MediaColumns.RELATIVE_PATH) : rows.getString(1));
                    String name = unique(folder, values.containsKey(MediaColumns.DISPLAY_NAME)
                            ? values.getAsString(MediaColumns.DISPLAY_NAME) : rows.getString(2), file.getPath());
                    File moved = new File(path(folder, name));
                    moved.getParentFile().mkdirs();
                    file.renameTo(moved);
                    file = moved;
                    row.put(MediaColumns.RELATIVE_PATH, folder);
                    row.put(MediaColumns.DISPLAY_NAME, name);
                    row.put(MediaColumns.DATA, moved.getPath());
                }
                count += db.update("audio", row, "_id=?", new String[]{rows.getString(0)});
                if (Integer.valueOf(0).equals(values.getAsInteger(MediaColumns.IS_PENDING))) {
                    publish(rows.getLong(0), file);
                }
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor rows = query(uri, new String[]{"_id", "_data"}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(1)).delete();
                count += db.delete("audio", "_id=?", new String[]{rows.getString(0)});
            }
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }
}
