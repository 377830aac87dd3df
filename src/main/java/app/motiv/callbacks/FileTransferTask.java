/*
 * Copies a received audio file into MediaStore and imports it as a recording. run() first finds a
 * display name for the Uri, from the provider's _display_name column or else the last path
 * segment, and stops unless the receiver accepts that name as an audio file. It then takes the
 * file's size, picks a name no existing recording uses, creates a MediaStore entry under
 * "Music/Motiv Recordings", streams the bytes into it, and writes details and duration. Finally it
 * hands the entry to RecordingImporter and starts the activity. Handler messages 0 and 1 are sent
 * around the copy.
 */
package app.motiv.callbacks;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galrera.motiv.MotivFileTransferReceiver;

import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;
import app.postprocess.RecordingImporter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides a Runnable that copies a received file to the "Music/Motiv Recordings" folder, makes
 * it visible in Android MediaStore, and imports it into Motiv's own recordings.
 */
public class FileTransferTask implements Runnable {
    public final MotivFileTransferReceiver receiver;
    public final Uri uri;

    public FileTransferTask(MotivFileTransferReceiver receiver, Uri uri) {
        this.receiver = receiver;
        this.uri = uri;
    }

    @Override
    public void run() {
        // The receiver serves as the Activity context for the first content-resolver query.
        final Activity context = receiver;
        final Uri data = uri;

        // Gets the file name so that it can be checked.
        String filename = null;
        // Only content Uris are queried; any other scheme goes straight to the path fallback
        // below.
        if (data.getScheme().equals("content")) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(data, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex("_display_name");
                    if (columnIndex >= 0) {
                        filename = c.getString(columnIndex);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (filename == null) {
            filename = data.getPath();
            // For a path "/x/y/take.wav" the last '/' is at index 4, so the name becomes
            // "take.wav"; a path with no '/' is used whole.
            int cut = filename.lastIndexOf('/');
            if (cut != -1) {
                filename = filename.substring(cut + 1);
            }
        }

        // If it is an audio file then copies the file to the "Motiv Recordings" folder.
        if (receiver.isAudioFile(filename)) {
            ContentResolver resolver = receiver.getContentResolver();
            // The descriptor is opened only to take the file's size; if it cannot be opened the
            // task logs and returns before any handler message is sent.
            ParcelFileDescriptor fileUri;
            try {
                fileUri = resolver.openFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("MotivFileTransReceiver", "getFileFromUri(): file not found. e = " + e);
                return;
            }
            // Message 0 is sent once the descriptor opens; the finally block below sends message 1
            // when the copy attempt ends.
            receiver.handler.sendEmptyMessage(0);

            Cursor returnCursor =
                    resolver.query(uri, null, null, null, null);
            // The display name from this query, when available, replaces the name found above.
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex("_display_name");
                if (nameIndex >= 0 && returnCursor.moveToFirst()) {
                    filename = returnCursor.getString(nameIndex);
                }
                returnCursor.close();
            }
            final String fileNameWithExt = filename;

            // Everything after the last '.' becomes the extension: "take.final.wav" gives "wav". A
            // name with no dot yields the whole name, because lastIndexOf returns -1 and the
            // substring starts at 0.
            String extension = fileNameWithExt.substring(fileNameWithExt.lastIndexOf(".") + 1);

            final String fileExt = extension;

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);

            // The size is read before the descriptor is closed, so a failed close is only logged.
            final long size = fileUri.getStatSize();
            try {
                fileUri.close();
            } catch (IOException e) {
                Log.e("MotivFileTransReceiver", "descriptor close failed", e);
            }

            final long dateAdded = MediaStoreUtils.getDateAdded(
                    receiver.getApplicationContext(),
                    uri);

            // Each clash derives the next candidate from the original's base name, with copyIndex
            // rising by 1 each time.
            int copyIndex = 1;
            String fileToImport = fileNameWithExt;
            String fileNameWithoutExt =
                    MediaFileUtils.getFileNameWithoutExtension(
                            fileToImport);
            // Example: if "take.wav" exists, the loop tries appendCopyIndex("take", 1) + ".wav",
            // then index 2, and so on, until hasRecordingNamed finds no match.
            while (MediaFileUtils.hasRecordingNamed(receiver.getApplicationContext(),
                    fileToImport)) {
                fileToImport = MediaFileUtils.appendCopyIndex(
                        fileNameWithoutExt,
                        copyIndex++) + '.' + extension;
            }

            Uri insertedMediaStoreUri =
                    MediaStoreUtils.createMediaUri(receiver.getApplicationContext(),
                            fileToImport, "Music/Motiv Recordings", mimeType);

            // Any exception from the copy, the detail update or the import is logged, and the
            // later steps, including starting the activity, are skipped; message 1 is still sent.
            try {
                // Try-with-resources closes both streams even if a read or write throws; data
                // moves in 1024-byte chunks until read returns -1 at end of stream.
                try (InputStream fileStream = resolver.openInputStream(uri);
                     OutputStream idStream = resolver.openOutputStream(insertedMediaStoreUri)) {

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = fileStream.read(buffer)) != -1) {
                        idStream.write(buffer, 0, read);
                    }
                    idStream.flush();
                }

                // Name, date added and size are written to the new entry only after all bytes have
                // been flushed into it.
                MediaStoreUtils.updateRecordingDetails(receiver.getApplicationContext(),
                        insertedMediaStoreUri, fileToImport, dateAdded, size);

                // Import file into Motiv MediaStore.
                long duration =
                        MediaStoreUtils.getDuration(receiver.getApplicationContext(),
                                insertedMediaStoreUri);

                int sourceFlag = 2;
                RecordingImporter.getInstance().importRecording(
                        insertedMediaStoreUri,
                        fileToImport, size, duration, dateAdded,
                        fileExt, sourceFlag);

                // Launch Motiv app to handle the user interface.
                MotivFileTransferReceiver.startMotivActivity(receiver);
            } catch (FileNotFoundException fnfe) {
                Log.e("MotivFileTransReceiver", fnfe.getMessage());
            } catch (Exception e) {
                Log.e("MotivFileTransReceiver", e.getMessage());
            } finally {
                // Signal the end of the copy.
                receiver.handler.sendEmptyMessage(1);
            }
        }
    }
}
