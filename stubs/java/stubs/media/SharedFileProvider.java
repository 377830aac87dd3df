package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for another app sharing files through androidx's FileProvider: a query answers only
 * the display name and size columns, whatever it asks for (as FileProvider does), and the file
 * opens for reading.
 */
public class SharedFileProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.share";
    private static File folder;

    // The uri under which the other app shares file.
    public static Uri share(File file) {
        Robolectric.setupContentProvider(SharedFileProvider.class, AUTHORITY);
        folder = file.getParentFile();
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(folder, uri.getLastPathSegment());
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}) {
            if (column.equals(OpenableColumns.DISPLAY_NAME) || column.equals(OpenableColumns.SIZE)) {
                columns.add(column);
                values.add(column.equals(OpenableColumns.SIZE) ? (Object) file.length() : file.getName());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    /**
     * The mode is ignored, and the file always opens read-only; FileProvider honors the mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * An unknown extension gives null here, not FileProvider's application/octet-stream.
     */
    @Override
    public String getType(Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    /**
     * Unlike FileProvider, which throws on insert and update and deletes the file on delete, these
     * three do nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
