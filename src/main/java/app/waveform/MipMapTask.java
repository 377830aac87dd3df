package app.waveform;

import android.net.Uri;
import android.util.Log;

import com.galrera.motiv.usbaudiolib.AudioFile;

import java.io.File;
import java.io.IOException;

import app.table.Grid;

/**
 * Loads or builds the mipmap for one track off the UI thread, then reports to the MipMapLoader.
 */
public class MipMapTask implements Runnable {
    public final String trackName;
    public final String filePath;
    public final MipMapBuilder builder;
    public final Uri uri;

    public MipMapTask(MipMapBuilder b, String p, String n, Uri u) {
        builder = b;
        filePath = p;
        trackName = n;
        uri = u;
    }

    @Override
    public void run() {
        // Background priority because we don't
        // want to disrupt the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        String mipMapFilename;
        Grid retval;

        try {
            AudioFile audioFile;

            // If file path isn't specified, the file is opened by its Uri
            if (filePath == null) {
                // The file is named by track name here and by file name below. Equal names map to
                // the same mipmap file.
                mipMapFilename = trackName + ".mipmap";
                audioFile = AudioFile.fromUri(uri);
            }
            else {
                mipMapFilename = new File(filePath).getName() + ".mipmap";
                audioFile = AudioFile.fromPath(filePath);
            }

            String pathName =
                builder.directory
                + File.separator
                + mipMapFilename;

            if (new File(pathName).exists()) {
                // A mipmap file exists already: read it, or rebuild it
                // if it was written in another format version
                try {
                    retval = MipMapBuilder.read(builder, pathName);
                } catch (MipMapBuilder.InvalidMipMapException e) {
                    // Other versions are not read: delete and rebuild
                    Log.w("MipMapBuilder", e.getMessage());

                    // The rebuild writes to the same path, so the old file must be gone first. A
                    // failed delete ends in onLoadFailed.
                    if (!new File(pathName).delete()) {
                        throw new IOException("Cannot delete old mipmap file");
                    }

                    retval = MipMapBuilder.build(builder, audioFile, pathName);
                }
            }
            else {
                retval = MipMapBuilder.build(builder, audioFile, pathName);
            }

            // Hand the grid to the MipMapLoader
            ((MipMapLoader) builder.listener).restore(retval);
        }
        catch (IOException | SecurityException e) {
            Log.e("MipMapBuilder", e.getMessage());

            ((MipMapLoader) builder.listener).
                    listener.
                    closeEditor();
        }
    }
}
