/*
 * Static helpers for recording files. Some query the MediaStore audio table, filtered by MIME type
 * and by the recordings folder path, to check names, find durations and pick free names. Others
 * copy and read files, and another extracts embedded cover art. The name builders appendCopyIndex
 * and buildIndexedName feed nextAvailableName and addUniqueName, and those loop on
 * hasRecordingNamed until a name is free. Each cursor opened here is closed before its method
 * returns.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//utility functions for local file handling
public class MediaFileUtils {

    //check if given uri resolves to an entry with display name
    public static boolean hasDisplayName(Context context, Uri contentUri) {
        // True when the query returns at least one row; a null cursor counts as not found.
        ContentResolver cr = context.getContentResolver();
        String[] columns = { MediaStore.MediaColumns.DISPLAY_NAME };
        Cursor cursor = cr.query(contentUri, columns, null, null, null);
        boolean found = (cursor != null && cursor.moveToFirst());
        if (cursor != null) cursor.close();
        return found;
    }

    // check if given name exists in media store
    public static boolean hasRecordingNamed(Context context, String fileName) {
        // Exact display-name match, so fileName must include its extension, e.g. "take.m4a"; a
        // null name matches any recording in the folder.
        Cursor cursor = MediaFileUtils.queryRecordingsByName(context, fileName);
        boolean found = (cursor != null && cursor.moveToFirst());
        if (cursor != null) cursor.close();
        return found;
    }

    // copy file using streams
    public static boolean copyFile(String sourcePath, String destPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 1 KB chunks and overwrites an existing destination; returns false if
            // either file cannot be opened or a read or write fails.
            inputStream = new FileInputStream(sourcePath);
            outputStream = new FileOutputStream(destPath);
            byte[] buf = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, length);
            }
        } catch (FileNotFoundException fne) {
            return false;
        } catch(IOException ioe) {
            return false;
        } finally {
            try {
                if ( inputStream != null ) inputStream.close();
                if ( outputStream != null ) outputStream.close();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return true;
    }

    //update file set
    public static List<String> addUniqueName( Context context, String newName, String suffix, String extension, List<String> fileSet ) {
        // Tries base_suffix first, then base_suffix (1), (2) and so on, and adds the first name
        // that is free both in the MediaStore and in fileSet. For example, "rec", "v2", ".m4a"
        // with "rec_v2.m4a" taken adds "rec_v2 (1).m4a". fileSet is changed in place and returned.
        final int     infinitySubstitute = Integer.MAX_VALUE;
        int           i = 0;
        String currentName = buildIndexedName(newName, i, suffix);
        // Checking fileSet too keeps names reserved earlier in the same batch from being handed
        // out twice.
        if( hasRecordingNamed(context, currentName + extension) || fileSet.contains(currentName + extension)) {
            for(i = 1; i < infinitySubstitute; ++i) {
                currentName = buildIndexedName(newName, i, suffix);
                if( !(hasRecordingNamed(context, currentName + extension))
                        && !(fileSet.contains(currentName + extension))) {
                    fileSet.add(currentName + extension);
                    break;
                }
            }
        } else {
            fileSet.add(currentName + extension);
        }
        return fileSet;
    }

    //append copy index to name
    public static String appendCopyIndex(String name, int copyIndex) {
        // For example ("take", 3) gives "take (3)".
        return (name + " " + "(" + copyIndex + ")");
    }

    //build indexed name
    public static String buildIndexedName(String base, int i, String revision) {
        // Index 0 gives "base_rev" and index 2 gives "base_rev (2)", so the first candidate has no
        // number.
        return (i == 0) ? base + "_" + revision : base + "_" + revision + " (" + i + ")";
    }

    //query for given records name
    public static Cursor queryRecordingsLike(Context context, String name) {
        // Matches name as a substring of the file path column, newest modified first; any query
        // exception gives null instead of a cursor.
        ContentResolver cr = context.getContentResolver();
        Uri querySurface = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String wav = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
        String flac = MimeTypeMap.getSingleton().getMimeTypeFromExtension("flac");
        String m4a = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
        String whereVal = "(" + "'audio/mp4','audio/flac','" + m4a + "','" + flac + "','" + wav + "')";
        String where = MediaStore.Audio.Media.MIME_TYPE + " IN " + whereVal + " AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
        // The name sits inside the LIKE argument, so any % or _ in it also acts as a wildcard.
        String[] args = {"%" + name + "%"};
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
        Cursor cursor;
        try {
            cursor = cr.query(querySurface, MediaStoreUtils.PROJECTION, where, args, sortOrder);
        } catch( Exception e ) {
            cursor = null;
        }
        return cursor;
    }

    //query for recordings by name
    public static Cursor queryRecordingsByName(Context context, String nameVal) {
        // A null nameVal returns every matching recording under the recordings folder; otherwise
        // only rows whose display name equals nameVal exactly. Unlike queryRecordingsLike, query
        // exceptions are not caught here.
        ContentResolver cr = context.getContentResolver();
        Uri querySurface = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String wav = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
        String m4a = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
        String flac = MimeTypeMap.getSingleton().getMimeTypeFromExtension("flac");
        String whereVal = "('audio/mp4','audio/flac','" + m4a + "','" + flac + "','" + wav + "')";
        String where = MediaStore.Audio.Media.MIME_TYPE + " IN " + whereVal
                + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE " + "'%" + "Music/Motiv Recordings" + "%'";
        String nameWhere = MediaStore.Audio.Media.MIME_TYPE + " IN " + whereVal
                + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE " + "'%" + "Music/Motiv Recordings" + "%'"
                +" AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ? ";
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = cr.query(querySurface, MediaStoreUtils.PROJECTION, (nameVal == null) ? where : nameWhere,
                (nameVal == null) ? null : new String[] {nameVal}, sortOrder);
        return cursor;
    }

    //check if file exists in path
    public static boolean fileExistsInDir( String path, final String name) {
        // Compares exact names of direct children only; a path that is not a directory, or one
        // that cannot be listed, gives false.
        File root = new File(path);
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files == null) {
                return false;
            }
            for (File currentFile : files) {
                if (currentFile.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    //get duration of recording by cursor if existing
    public static long getDurationByName(Context context, String name) {
        // Reads the long at PROJECTION index 3 from the most recently modified substring match; no
        // match or a null cursor gives 0.
        final Cursor result = MediaFileUtils.queryRecordingsLike(context, name);
        long duration = 0;
        if (result != null) {
            if (result.moveToFirst()) {
                duration = result.getLong(result.getColumnIndex(MediaStoreUtils.PROJECTION[3]));
            }
            result.close();
        }
        return duration;
    }

    //substring file name without extension
    public static String getFileNameWithoutExtension(String input) {
        if (input == null) return null;
        // lastIndexOf returns -1 when no separator exists, so part becomes 0 and the name starts
        // at the beginning.
        final int part = input.lastIndexOf(File.separator) + 1;
        final int dot = input.lastIndexOf(".");
        // "/a/b/take.m4a" has part 5 and dot 9, giving "take"; "take" has dot -1 < part 0, giving
        // the whole string; "/d.x/take" has its dot before part, giving "take".
        if ((part >= 0) || (dot >= 0)) {
            if( part < 0 ) {
                return (input.substring(0, dot));
            } else if( dot < part ) {
                return (input.substring(part));
            } else {
                return (input.substring(part, dot));
            }
        } else {
            return input;
        }
    }

    //get next non conflicting filename
    public static String nextAvailableName(Context context, String name, String extension) {
        // Returns the name without its extension, with a copy index that is free in the
        // MediaStore. A trailing "(n)" is removed and counting starts at n+1; otherwise counting
        // starts at 1. For example "take (2)" with ".m4a" first tries "take (3)", then "take (4)"
        // while each is taken.
        String   nameFiltered = MediaStoreUtils.sanitizeName(name);
        String   copyIndexStr = "\\(([0-9]+)\\)$";
        Pattern  pattern = Pattern.compile(copyIndexStr);
        Matcher  matcher = pattern.matcher(nameFiltered);
        boolean  copyFound = false;
        int      copyIdx = 0;
        // The pattern is anchored at the end, so the last "(" is the one opening the matched
        // index.
        int      codeOpen = nameFiltered.lastIndexOf("(");
        if( matcher.find() ) {
            System.out.println(matcher.group(1));
            copyIdx = Integer.parseInt(matcher.group(1));
            copyFound = true;
        }
        if( copyFound ) {
            nameFiltered = nameFiltered.substring(0, codeOpen).trim();
        }
        int i = (copyFound) ? copyIdx + 1 : 1;
        String newName = appendCopyIndex(nameFiltered, i);
        while( hasRecordingNamed(context, newName + extension) ) {
            i += 1;
            newName = appendCopyIndex(nameFiltered, i);
        }
        return newName;
    }

    //retrieve parent path
    public static String getParentPath(String path) {
        // Gives null when the path has no parent part, e.g. "take.m4a".
        File source = new File(path);
        return source.getParent();
    }

    // read file from disk
    public static String readFileText(String filePath) {
        // Decodes with the platform default charset and ends every line with "\n"; any I/O error,
        // including a missing file, gives "".
        File file = new File(filePath);
        FileInputStream fileInputStream = null;
        String jsonString = "";
        try {
            fileInputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            jsonString = sb.toString();
            fileInputStream.close();
        } catch (IOException e) {
            jsonString = "";
        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return jsonString;
    }

    // save the picture embedded in an audio file as the thumbnail file destPath
    public static void saveThumbnail(String sourcePath, String destPath) {
        // Nothing is written when the file holds no picture or cannot be read.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // A path the retriever cannot open throws a runtime exception, which the catch below
            // handles.
            retriever.setDataSource(sourcePath);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                // An existing file at destPath is overwritten.
                try (OutputStream outputStream = new FileOutputStream(destPath)) {
                    outputStream.write(picture);
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
    }
}
