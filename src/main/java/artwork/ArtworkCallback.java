package artwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.galrera.motiv.taglibrary.AudioTag;

import java.io.ByteArrayOutputStream;

//artwork of one recording, stored under key through storage; subclasses pick how
public abstract class ArtworkCallback implements ArtworkTarget {
    public final Context context;
    // Path of the audio file that holds the artwork
    public final String key;
    public final TagStorage storage = new TagStorage();

    public ArtworkCallback(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public abstract boolean isReady();

    public abstract byte[] getData();

    /**
     * Stores data under key; null removes what is stored.
     */
    public abstract boolean setData(byte[] data);

    //store the bitmap as JPEG, false when encoding or writing fails
    public boolean setArtwork(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            return false;
        }
        return setData(out.toByteArray());
    }

    @Override
    public boolean removeArtwork() {
        return !isReady() || setData(null);
    }

    //artwork in the tags of a flac, m4a or wav file, keyed by the file's path
    public static class TagStorage {

        public boolean contains(String path) {
            return read(path) != null;
        }

        // null when the file holds no artwork or its format has no tags here
        public byte[] read(String path) {
            AudioTag tag = new AudioTag();
            byte[] data;
            switch (format(path)) {
                case "flac":
                    data = tag.extractFlacImage(path);
                    break;
                case "m4a":
                    data = tag.extractM4aImage(path);
                    break;
                case "wav":
                    data = tag.extractWavImage(path);
                    break;
                default:
                    return null;
            }
            return data != null && data.length > 0 ? data : null;
        }

        // null data deletes the artwork
        public boolean write(String path, byte[] data) {
            AudioTag tag = new AudioTag();
            switch (format(path)) {
                case "flac":
                    return data != null ? tag.writeFlacImage(path, data) : tag.deleteFlacImage(path);
                case "m4a":
                    return data != null ? tag.writeM4aImage(path, data) : tag.deleteM4aImage(path);
                case "wav":
                    return data != null ? tag.writeWavImage(path, data) : tag.deleteWavImage(path);
                default:
                    return false;
            }
        }

        private static String format(String path) {
            return path == null ? "" : path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        }
    }
}
