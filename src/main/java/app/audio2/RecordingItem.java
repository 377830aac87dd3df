package app.audio2;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One recording of the list: its MediaStore row and what the list shows of it.
 */
public class RecordingItem {
    public Uri uri;
    /**
     * MediaStore row id, taken from the uri; the list keeps its selection by it.
     */
    public long id;
    // file path, or the MediaStore folder the recording is in
    public String path;
    // file name with extension, e.g. "take.wav"
    public String name;
    // in seconds
    public long date;
    public String sizeText;
    // in bytes
    public long size;
    public String durationText;
    // album art shown in the player, null until it is loaded
    public Bitmap artwork;
    // the extension without dot, e.g. "m4a"
    public String format;
    // in seconds; 0 until it is read
    public long duration;
    public long albumId;
    // in kbps, for m4a only
    public int bitRate;
    public boolean selected;

    public RecordingItem(Uri uri, String path, String name, long date, String sizeText, long size, String durationText,
                         Bitmap artwork, String format, long duration, long albumId, int bitRate) {
        this.uri = uri;
        String lastSegment = uri != null ? uri.getLastPathSegment() : null;
        this.id = lastSegment != null && lastSegment.matches("\\d+") ? Long.parseLong(lastSegment) : -1;
        this.path = path;
        this.name = name;
        this.date = date;
        this.sizeText = sizeText;
        this.size = size;
        this.durationText = durationText;
        this.artwork = artwork;
        this.format = format;
        this.duration = duration;
        this.albumId = albumId;
        this.bitRate = bitRate;
    }
}
