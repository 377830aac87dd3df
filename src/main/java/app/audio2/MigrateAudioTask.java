/*
 * Runs the full migration of recordings into MediaStore. It first scans the main folder and the
 * RecentlyDeleted folder. It then walks the MediaStore rows returned for the main folder. For each
 * row it removes the path from the scanned sets, checks the duration, makes the display name
 * unique, and moves the row into the matching Music/Motiv Recordings folder with an update, or
 * copies it if the update throws. The items are reported to the fragment in two batches. Files
 * that still have no row go through migrateFiles. On Android 11 and newer, the user is then asked
 * to delete the originals of any copied rows.
 */
package app.audio2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import androidx.preference.PreferenceManager;

import app.core.AndroidVersion;
import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class MigrateAudioTask implements Runnable {

    public final FileMigrator migrator;

    public MigrateAudioTask(FileMigrator owner) {
        migrator = owner;
    }

    @Override
    public void run() {

        // Main-folder items and RecentlyDeleted items are kept in separate lists because they are
        // reported with different flags.
        ArrayList<RecordingItem> itemsToMigrate = new ArrayList<>();
        ArrayList<RecordingItem> removedItemsToMigrate = new ArrayList<>();

        String mainFolder = MediaStoreUtils.getRecordingsPath(migrator.context);
        // RecentlyDeleted is a subfolder of the main folder. That is why paths are sorted by
        // whether they contain that word.
        String deletedFolder = mainFolder + File.separator + "RecentlyDeleted";

        HashSet<String> files = migrator.scanFolder(mainFolder);
        HashSet<String> removedFiles = migrator.scanFolder(deletedFolder);

        Cursor cursor = MediaFileUtils.queryRecordingsLike(migrator.context, mainFolder);
        if (cursor != null && cursor.moveToFirst()) {
            // These column indexes are looked up once before the loop, while _ID and DISPLAY_NAME
            // are looked up again on every row.
            int fileLocation = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int sizeLocation = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int durationLocation = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int albumIdLocation = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int dateModfiedLocation = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            do {
                String path = cursor.getString(fileLocation);
                // Removing a listed path from its scanned set leaves only files that have no
                // MediaStore row for migrateFiles to copy later.
                if (path.contains("RecentlyDeleted")) {
                    if (removedFiles.contains(path)) {
                        removedFiles.remove(path);
                    }
                } else {
                    if (files.contains(path)) {
                        files.remove(path);
                    }
                }

                // A stored duration of 0 leads to two fallbacks: reading the file directly, then
                // getAudioDuration. Only if both give 0 is the file deleted and the row skipped.
                long duration = cursor.getLong(durationLocation);
                if (duration == 0) {
                    try {
                        duration = MediaStoreUtils.readDuration(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (duration == 0) {
                        duration = migrator.getAudioDuration(path);
                        if (duration == 0L) {
                            // File duration is zero, so it is corrupt or not a media file. Delete it.
                            migrator.deleteFile(path);
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // cursor still advances.
                            continue;
                        }
                    }
                }
                duration = MediaStoreUtils.normalizeDuration(duration);
                String saveTime = MediaStoreUtils.formatDuration(duration);
                long size = cursor.getLong(sizeLocation);
                long albumId = cursor.getLong(albumIdLocation);
                String fileSize = MediaStoreUtils.formatFileSize(migrator.context, size);
                // DATE_MODIFIED is in seconds, so a missing value is taken from the file's
                // timestamp in milliseconds divided by 1000. For example, 5000 ms becomes 5.
                long date = cursor.getLong(dateModfiedLocation);
                if (date == 0) {
                    date = new File(path).lastModified() / 1000;
                }

                // If the path has no dot, the whole path becomes the extension.
                String extension = path.substring(path.lastIndexOf(".") + 1);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                long id = cursor.getLong(cursor.getColumnIndex(android.provider.BaseColumns._ID));
                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));

                // Rows with no display name are skipped and are not migrated.
                if (fileName == null) {
                    continue;
                }
                // Each pass rebuilds the name from the original name plus the next copy index
                // until no other recording has that name. The index restarts at 1 for each row.
                int i = 1;
                String nameWithoutExtension = MediaFileUtils.getFileNameWithoutExtension(fileName);
                // Renaming happens only when the path does not already end with the display name
                // and another recording has that name. For example, if note.m4a is taken, copy
                // index 1 is tried next, then index 2.
                while (!path.endsWith(File.separator + fileName) && MediaFileUtils.hasRecordingNamed(migrator.context, fileName)) {
                    fileName = MediaFileUtils.appendCopyIndex(nameWithoutExtension, i) + "." + extension;
                    i++;
                }
                // The content URI built from _ID is used both as the target of the update and as
                // the source of any fallback copy.
                Uri fileUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                int streamDuration = 0;
                if (extension.equalsIgnoreCase("m4a")) {
                    streamDuration = MediaStoreUtils.getStreamDuration(migrator.context, fileUri, duration, size);
                }
                RecordingItem item = null;
                try {
                    // One update sets DISPLAY_NAME, MIME_TYPE and RELATIVE_PATH, which renames the
                    // row and moves it into the target folder in a single step.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
                    String folder;
                    if (path.contains("RecentlyDeleted")) {
                        folder = "Music/Motiv Recordings/RecentlyDeleted";
                        values.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
                        // The item is added to its list before the update runs, so the catch block
                        // can take it back out if the fallback copy also fails.
                        item = new RecordingItem(fileUri, folder, fileName, date, fileSize, size, saveTime, null, extension, duration, albumId, streamDuration);
                        removedItemsToMigrate.add(item);
                    } else {
                        folder = "Music/Motiv Recordings";
                        values.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
                        item = new RecordingItem(fileUri, folder, fileName, date, fileSize, size, saveTime, null, extension, duration, albumId, streamDuration);
                        itemsToMigrate.add(item);
                    }
                    migrator.context.getContentResolver().update(fileUri, values, null, null);
                } catch (Exception e) {
                    Log.i("FileMigrator", "migrateAudioFiles(): rename file in media store caused Exception: id = " + id +
                            " fileUri = " + fileUri + " displayName = " + fileName + " mimeType = " + mimeType + " e = " + e.toString());

                    // The rename failed, so copy the recording into a new media file instead.
                    Uri newFile = MediaStoreUtils.createMediaUri(migrator.context, fileName,
                            path.contains("RecentlyDeleted") ? "Music/Motiv Recordings/RecentlyDeleted" : "Music/Motiv Recordings", mimeType);
                    boolean success = false;
                    try {
                        // The copy reads from the old row's content URI through the content
                        // resolver, not from the file path.
                        try (InputStream in = migrator.context.getContentResolver().openInputStream(fileUri);
                             OutputStream out = migrator.context.getContentResolver().openOutputStream(newFile)) {

                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }

                            out.flush();
                        }

                        MediaStoreUtils.updateMediaFile(migrator.context, newFile, fileName, duration, size);

                        success = true;

                    } catch (FileNotFoundException e1) {
                        Log.e("FileMigrator", e1.getMessage());
                    } catch (Exception e2) {
                        Log.e("FileMigrator", e2.getMessage());
                    }

                    // Once the copy is made, queue the old file for deletion.
                    if (success) {
                        // The old row is not deleted here. Its URI is saved for one combined
                        // delete request at the end.
                        migrator.pendingDeletes.add(fileUri);
                    } else if (path.contains("RecentlyDeleted")) {
                        // When the copy fails, the item is removed from its batch and is not
                        // reported.
                        removedItemsToMigrate.remove(item);
                    } else {
                        itemsToMigrate.remove(item);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // Main-folder items are reported with false and RecentlyDeleted items with true. Each
        // batch is sent only if it is not empty.
        if (itemsToMigrate.size() > 0) {
            if (migrator.listener != null) {
                ((RecordingFragment) migrator.listener).onAudioFilesUpdated2(itemsToMigrate, false);
            }
        }

        if (removedItemsToMigrate.size() > 0) {
            if (migrator.listener != null) {
                ((RecordingFragment) migrator.listener).onAudioFilesUpdated2(removedItemsToMigrate, true);
            }
        }

        // Files on disk that are still in the scanned sets after the cursor pass are copied now
        // into the matching folder.
        migrator.migrateFiles(files, "Music/Motiv Recordings", false);

        migrator.migrateFiles(removedFiles, "Music/Motiv Recordings/RecentlyDeleted", true);

        // Once the pass finishes, the files_migrated preference is set to false.
        PreferenceManager.getDefaultSharedPreferences(migrator.context).edit().putBoolean("files_migrated", false).apply();

        // Ask the user to delete the originals of the copied files.
        if (migrator.pendingDeletes.size() > 0 && AndroidVersion.isAndroid11OrNewer()) {
            // The context is cast to an Activity because the delete request is started for a
            // result; request code 2008 marks the reply.
            Activity activity = (Activity) migrator.context;
            // createDeleteRequest builds one system prompt covering every pending URI.
            PendingIntent pi = MediaStore.createDeleteRequest(migrator.context.getContentResolver(), migrator.pendingDeletes);
            try {
                activity.startIntentSenderForResult(pi.getIntentSender(),
                        2008, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                // A failed launch is only logged, and both the copies and the originals remain.
                Log.i("FileMigrator",
                        "deleteFileOnMigrate(): activity.startIntentSenderForResult e = " + e.toString());
            }
        }

    }
}
