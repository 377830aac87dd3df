package analytics2;

import android.content.Context;

import app.core.MediaStoreUtils;
import app.keystore.StoredBlob;
import artwork.ArtworkTarget;

/**
 * Level scaling for the meter and the waveform, and the artwork targets of recordings.
 */
public final class AmplitudeConverter {
    /**
     * The bottom of the level scale; quieter levels, and silence, read as this.
     */
    public static final float MIN_DB = -60.0f;

    private AmplitudeConverter() {
    }

    /**
     * A linear peak level (1 is full scale) in dBFS, not below MIN_DB: 0.5 gives about -6.
     */
    public static float toMeterScale(float level) {
        if (level <= 0.0f) {
            return MIN_DB;
        }
        return Math.max(MIN_DB, (float) (20.0 * Math.log10(level)));
    }

    /**
     * A level in dBFS as a fraction of the scale from MIN_DB (0) to 0 dB (1): -15 gives 0.75.
     */
    public static float toFraction(float decibels) {
        float fraction = (decibels - MIN_DB) / -MIN_DB;
        return Math.max(0.0f, Math.min(1.0f, fraction));
    }

    /**
     * The remainder of a by b taken into 0 until b, for a positive b: mod(-1, 3) is 2.
     */
    public static int mod(int a, int b) {
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    /**
     * The artwork of the audio file at path, kept in the file's tags.
     */
    public static ArtworkTarget createArtworkTarget(Context context, String path) {
        return new StoredBlob(context, path);
    }

    /**
     * The artwork of the recording named baseName with a flac, m4a or wav extension, or null when
     * there is no such recording.
     */
    public static ArtworkTarget findArtworkTarget(Context context, String baseName) {
        for (String extension : new String[] {"flac", "m4a", "wav"}) {
            String path = MediaStoreUtils.getMediaPath(context, baseName + "." + extension);
            if (path != null) {
                return createArtworkTarget(context, path);
            }
        }
        return null;
    }
}
