/*
 * Checks the static helpers of MediaStoreUtils against Robolectric's application context. The
 * areas covered are duration rounding and clock formatting; date, sample-rate and bit-rate text;
 * the naming of deleted files and their days left; name checks and cleaning; file size and artwork
 * lookups; and the theme flags behind the night-mode index. The last test writes shared
 * preferences through the helper and reads them back through PreferenceHelper, so it relies on
 * both using the same preferences.
 */
package app.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaStoreUtilsTest {

    /**
     * Robolectric's application, passed to the helpers that take a context for resources, files or
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void durationsRoundToSecondsAndFormatAsClock() {
        // Milliseconds are rounded to whole seconds, with the half going up: 1499 ms gives 1 and
        // 1500 ms gives 2.
        assertEquals(1, MediaStoreUtils.normalizeDuration(1499));
        assertEquals(2, MediaStoreUtils.normalizeDuration(1500));
        // Under an hour the clock is zero-padded minutes and seconds: 75 s is 1 min 15 s, shown as
        // 01:15. From an hour up an unpadded hour leads: 3725 s is 1 h 2 min 5 s, shown as
        // 1:02:05.
        assertEquals("01:15", MediaStoreUtils.formatDuration(75));
        assertEquals("1:02:05", MediaStoreUtils.formatDuration(3725));
    }

    @Test
    public void datesRatesAndBitRatesFormat() {
        TimeZone zone = TimeZone.getDefault();
        // The expected text depends on the default zone, so it is pinned to UTC for this instant.
        // It is restored in finally so later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 2021-03-04 17:05 UTC, given in seconds.
            assertEquals("03/04/21, 05:05 PM", MediaStoreUtils.formatDate(1614877500L, "MM/dd/yy, hh:mm a"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The boolean picks the unit spelling "KHz" or "kHz". 44100 keeps one decimal and 48000
        // none, and 32000 gives null.
        assertEquals("44.1 KHz", MediaStoreUtils.formatSampleRate(context, 44100, true));
        assertEquals("48 kHz", MediaStoreUtils.formatSampleRate(context, 48000, false));
        assertNull(MediaStoreUtils.formatSampleRate(context, 32000, true));
        // 60 s of 1,920,000 bytes is 256 kbps; no duration gives no rate.
        assertEquals(256, MediaStoreUtils.getStreamDuration(context, null, 60, 1920000));
        // The 256 above is 1,920,000 bytes × 8 = 15,360,000 bits over 60 s, which is 256,000
        // bit/s. The same size with a zero duration gives 0.
        assertEquals(0, MediaStoreUtils.getStreamDuration(context, null, 0, 1920000));
    }

    @Test
    public void deletedNamesCarryTheirDeletionTime() {
        // A deleted name gets "@del" and a number of digits inserted before the extension, as the
        // regex checks. getDeletedDisplayName strips the marker and the extension and so matches
        // getDisplayName of the plain name.
        String deleted = MediaStoreUtils.resolveFileName("take 1.wav");
        assertTrue(deleted.matches("take 1@del\\d+\\.wav"));
        assertEquals("take 1", MediaStoreUtils.getDeletedDisplayName(deleted));
        assertEquals("take 1", MediaStoreUtils.getDisplayName("take 1.wav"));
        // A name just deleted has all 30 days. Deleted 2 days and 1 s ago leaves 27 days 23:59:59,
        // counted as 28, so a started day still counts.
        assertEquals(30, MediaStoreUtils.getRemainingDays(deleted));
        long twoDaysAgo = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS - 1000;
        assertEquals(28, MediaStoreUtils.getRemainingDays("take@del" + twoDaysAgo + ".m4a"));
        // Past the keeping time, or with no readable time, no day is left.
        assertEquals(0, MediaStoreUtils.getRemainingDays("take@del" + (twoDaysAgo - 40 * DateUtils.DAY_IN_MILLIS) + ".m4a"));
        assertEquals(0, MediaStoreUtils.getRemainingDays("take@delx.m4a"));
    }

    @Test
    public void namesAreCheckedAndCleaned() {
        // Only the bare timestamp pattern counts as a default name; a suffix such as " (2)" or any
        // other name does not.
        assertTrue(MediaStoreUtils.isDefaultName("2024-01-31 23.59.58.wav"));
        assertFalse(MediaStoreUtils.isDefaultName("2024-01-31 23.59.58 (2).wav"));
        assertFalse(MediaStoreUtils.isDefaultName("Interview.m4a"));
        // null means the name is acceptable. A blank name or one holding '/' gets a message
        // instead.
        assertNull(MediaStoreUtils.findConflictMessage(context, "Interview (2)"));
        assertNotNull(MediaStoreUtils.findConflictMessage(context, "  "));
        assertNotNull(MediaStoreUtils.findConflictMessage(context, "a/b"));
        // The outer spaces are trimmed and both '/' and ':' become '_'.
        assertEquals("a_b_c", MediaStoreUtils.sanitizeName(" a/b:c "));
        // The extension check ignores case, so ".FLAC" is audio while ".jpeg" is not.
        assertTrue(MediaStoreUtils.isAudioFile("/x/take.FLAC"));
        assertFalse(MediaStoreUtils.isAudioFile("/x/take.jpeg"));
    }

    @Test
    public void fileLookups() throws Exception {
        // Writes 1234 zero bytes to the cache dir so getFileSize can read the size through a file
        // Uri. A file that doesn't exist gives 0 rather than an error.
        File file = new File(context.getCacheDir(), "take.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1234]);
        }
        assertEquals(1234, MediaStoreUtils.getFileSize(context, Uri.fromFile(file)));
        assertEquals(0, MediaStoreUtils.getFileSize(context, Uri.fromFile(new File(context.getCacheDir(), "none.wav"))));

        // Artwork is looked for in the files dir under the audio name with its dot turned to '_'
        // plus ".jpeg", so take.wav maps to take_wav.jpeg. The result is null until that file
        // exists.
        assertNull(MediaStoreUtils.findAlbumArtPath(context, "take.wav"));
        File art = new File(context.getFilesDir(), "take_wav.jpeg");
        assertTrue(art.createNewFile());
        assertEquals(art.getAbsolutePath(), MediaStoreUtils.findAlbumArtPath(context, "take.wav"));
    }

    @Test
    public void storedThemeGivesNightModeIndex() {
        // With no theme flag stored the index is 2 and the dark flag gives 1. The light flag, set
        // while the dark one is still true, gives 0, so light wins when both are set.
        assertEquals(2, MediaStoreUtils.getNightModeIndex(context));
        MediaStoreUtils.setPrefBoolean(context, "prefsCheckboxDarkTheme", true);
        assertEquals(1, MediaStoreUtils.getNightModeIndex(context));
        assertTrue(MediaStoreUtils.isNightActive(context));
        MediaStoreUtils.setPrefBoolean(context, "prefsCheckboxLightTheme", true);
        assertEquals(0, MediaStoreUtils.getNightModeIndex(context));
        assertFalse(MediaStoreUtils.isNightActive(context));
        // The file operation flag lands where the start-up check reads it.
        MediaStoreUtils.setConversionFlag(context, true);
        assertTrue(prefs.PreferenceHelper.getPrefs(context).getBoolean("prefsFileOperationStart", false));
    }
}
