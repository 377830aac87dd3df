/*
 * Moves loose recording files into MediaStore. scanFolder collects audio paths and moves .jpeg
 * files into the app's files folder. migrateFiles copies each audio file into a new MediaStore
 * entry, deletes the source and passes a RecordingItem to the listener. getAudioDuration and
 * deleteFile support both steps and are also used by MigrateAudioTask. pendingDeletes is shared
 * state that the task fills with URIs whose removal needs the user's approval.
 */
package app.audio2;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.core.MediaFileUtils;
import app.core.MediaStoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class FileMigrator {

    private final static String TAG = "FileMigrator";
    /**
     * Holds MediaStore URIs of rows that were copied rather than renamed. MigrateAudioTask adds to
     * this list and then asks for all of them to be deleted in one request.
     */
    public ArrayList<Uri> pendingDeletes = new ArrayList<>();
    public Context context;
    public Listener listener;

    public FileMigrator(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Copy the given files into the MediaStore folder relativePath and report each new recording.

    public final void migrateFiles(HashSet<String> files, String relativePath, boolean recentlyDeleted) {

        for (String fileName : files) {

            // For non-m4a files a read error also yields 0, so unreadable files are deleted along
            // with empty ones.
            long duration = getAudioDuration(fileName);
            if (duration == 0L) {
                // File duration is zero, so it is corrupt or not a media file. Delete it.
                File file = new File(fileName);
                file.delete();
                continue;
            }
            File file = new File(fileName);
            String name = file.getName();
            long size = file.length();
            int i = 1;
            // Takes the text after the last dot. If the name has no dot, lastIndexOf returns -1
            // and the whole name becomes the extension.
            String extension = name.substring(name.lastIndexOf(".") + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            String nameWithoutExtension = MediaFileUtils.getFileNameWithoutExtension(name);
            // Each attempt adds a copy index to the unchanged base name, so indexes never stack.
            // For example, if song.wav is taken, index 1 is tried next, then index 2.
            while (MediaFileUtils.hasRecordingNamed(context, name)) {
                name = MediaFileUtils.appendCopyIndex(nameWithoutExtension, i) + "." + extension;
                i++;
            }

            Uri fileUri = MediaStoreUtils.createMediaUri(context, name, relativePath, mimeType);

            try {
                // Copies in 1 KB chunks. try-with-resources closes both streams even if a write
                // throws. The metadata update and the source deletion run only after the copy has
                // finished.
                try (InputStream in = new FileInputStream(fileName);
                     OutputStream out = context.getContentResolver().openOutputStream(fileUri)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }

                MediaStoreUtils.updateMediaFile(context, fileUri, name, duration, size);

                // The source file is removed only after the copy and the metadata update have both
                // succeeded.
                deleteFile(fileName);
                duration = MediaStoreUtils.normalizeDuration(duration);

                // Read back the date of the new media file to build the recording item.
                Uri uri = fileUri;
                long newDate = MediaStoreUtils.getDateModified(context, uri);
                int streamDuration = 0;
                // The stream duration is looked up only for m4a files; other files keep 0.
                if (extension.equalsIgnoreCase("m4a")) {
                    streamDuration = MediaStoreUtils.getStreamDuration(context, uri, duration, size);
                }
                RecordingItem recordingItem = new RecordingItem(uri, relativePath, name, newDate, MediaStoreUtils.formatFileSize(context, size), size, MediaStoreUtils.formatDuration(duration),
                        null, extension, duration, 0, streamDuration);
                if (listener != null) {
                    ((RecordingFragment) listener).onAudioFileCopied2(recordingItem, recentlyDeleted);
                }

            } catch (FileNotFoundException e1) {
                // Errors are only logged, and the loop goes on to the next file. If the error came
                // before deleteFile ran, the source file stays on disk.
                Log.e(TAG, e1.getMessage());
            } catch (Exception e2) {
                Log.e(TAG, e2.getMessage());
            }
        }
    }

    /**
     * Returns the absolute paths of audio files directly inside folder; subfolders are not
     * searched. A null, missing or empty folder gives an empty set.
     */
    public final HashSet<String> scanFolder(String folder) {
        HashSet<String> files = new HashSet<>();

        if (folder != null) {
            File[] listFile;
            File dir = new File(folder);
            listFile = dir.listFiles();
            if (listFile != null && listFile.length > 0) {
                for (File file : listFile) {
                    String fileName = file.getAbsolutePath();
                    if (MediaStoreUtils.isAudioFile(fileName)) {
                        files.add(fileName);
                    } else if (fileName != null && fileName.toLowerCase().endsWith(".jpeg")) {
                        // Move .jpeg files into the app's private files folder.
                        File oldFile = new File(fileName);
                        // The new path keeps only the part after the last separator, so
                        // /x/cover.jpeg becomes the files folder plus /cover.jpeg.
                        String newFileName = context.getFilesDir().getAbsolutePath() + File.separator +
                                fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                        oldFile.renameTo(new File(newFileName));
                    }
                }
            }
        }

        return files;
    }

    /**
     * Only a lowercase .m4a suffix takes the MediaStore lookup, because endsWith is
     * case-sensitive. All other files have their duration read directly, and an IOException turns
     * into 0.
     */
    public final long getAudioDuration(String fileName) {
        long duration;
        if (fileName.endsWith(".m4a")) {
            Uri uri = Uri.parse(fileName);
            duration = MediaStoreUtils.getDuration(context, uri);
        } else {
            try {
                duration = MediaStoreUtils.readDuration(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                duration = 0;
            }
        }
        return duration;
    }

    public final void deleteFile(String filePath) {
        // The MediaStore row whose DATA column equals this path is removed only if the file itself
        // was deleted. Errors during that removal are logged and ignored.
        boolean deleted = new File(filePath).delete();
        if (deleted) {
            try {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{filePath});
            } catch (Exception e) {
                Log.i(TAG, "removeFile(): Exception: e = " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Marker type with no methods. The code here casts the listener to RecordingFragment to report
     * results.
     */
    public interface Listener {
    }
}
