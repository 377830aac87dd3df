/*
 * Comparators for sorting recording lists and firmware version strings. The recording comparators
 * order by date, name, size or deletion time in descending order, or by format in ascending order
 * with tie-breaks. The firmware comparator parses both strings with the shared versionPrefix
 * before comparing them.
 */
package app.core;

import java.util.Comparator;

import app.oblanex.FirmwareParser;
import app.audio2.RecordingItem;
import version.FirmwareVersion;

public class TrackComparators
{
    // Newest date first
    public static final Comparator<? super RecordingItem> byDate = new Comparator<RecordingItem>() {
        @Override
        public int compare(RecordingItem recordingItem, RecordingItem recordingItem2) {
            return Long.valueOf(recordingItem2.date).compareTo(Long.valueOf(recordingItem.date));
        }
    };

    /**
     * Reverse lexicographic and case-sensitive, so "b" sorts before "a".
     */
    public static final Comparator<? super RecordingItem> byName = new Comparator<RecordingItem>() {
        @Override
        public int compare(RecordingItem recordingItem, RecordingItem recordingItem2) {
            return recordingItem2.name.compareTo(recordingItem.name);
        }
    };

    /**
     * Largest size first.
     */
    public static final Comparator<? super RecordingItem> bySize = new Comparator<RecordingItem>() {
        @Override
        public int compare(RecordingItem recordingItem, RecordingItem recordingItem2) {
            return Long.valueOf(recordingItem2.size).compareTo(Long.valueOf(recordingItem.size));
        }
    };

    // Groups m4a with aac; ties are broken by bit rate (aac) or date (aac, wav, flac)
    public static final Comparator<? super RecordingItem> byFormat = new Comparator<RecordingItem>() {
        @Override
        public int compare(RecordingItem recordingItem, RecordingItem recordingItem2) {
            // m4a is mapped to aac on both sides, so an m4a item and an aac item tie on format and
            // fall through to the aac tie-breaks.
            String format = recordingItem.format;
            if (format.equals("m4a")) {
                format = "aac";
            }
            String otherFormat = recordingItem2.format;
            // Formats sort in ascending string order: aac before flac before wav.
            int result = format.compareTo(otherFormat.equals("m4a") ? "aac" : otherFormat);
            if (result == 0 && format.equals("aac")) {
                // Among aac items, the lower bit rate comes first, for example 128 before 256;
                // equal rates fall back to the newest date.
                result = Integer.valueOf(recordingItem.bitRate).compareTo(Integer.valueOf(recordingItem2.bitRate));
                if (result == 0) {
                    result = Long.valueOf(recordingItem2.date).compareTo(Long.valueOf(recordingItem.date));
                }
            } else if (result == 0 && (format.equals("wav") || format.equals("flac"))) {
                result = Long.valueOf(recordingItem2.date).compareTo(Long.valueOf(recordingItem.date));
            }
            // Any other format with matching text, for example mp3 against mp3, returns 0 with no
            // tie-break.
            return result;
        }
    };

    public static final Comparator<? super RecordingItem> byDeletionTime = new Comparator<RecordingItem>() {
        @Override
        public int compare(RecordingItem recordingItem, RecordingItem recordingItem2) {
            // Newest deletion first: timestamps 900 and 100 sort as 900 then 100. Names that can't
            // be parsed count as 0 and sort last.
            return parseTimestamp(recordingItem2.name).compareTo(parseTimestamp(recordingItem.name));
        }
    };

    public static final Comparator<? super String> byFirmwareVersion = new Comparator<String>() {
        @Override
        public int compare(String str, String str2) {
            // versionPrefix must be set before sorting, because it is passed to every parse.
            FirmwareVersion firmwareVersion = FirmwareParser.parse(str, versionPrefix);
            FirmwareVersion firmwareVersion2 = FirmwareParser.parse(str2, versionPrefix);
            // Returns -1, 0 or 1; a version that is neither older nor equal counts as newer.
            if (firmwareVersion.isOlderThan(firmwareVersion2)) {
                return -1;
            }
            return firmwareVersion.equals(firmwareVersion2) ? 0 : 1;
        }
    };

    /**
     * Shared by every use of byFirmwareVersion.
     */
    public static String versionPrefix;

    // Reads the number between "@del" and the extension of a file name
    public static Long parseTimestamp(String str) {
        if (str != null) {
            int lastDotIndex = str.lastIndexOf(".");
            try {
                String timestamp = str.substring(str.lastIndexOf("@del") + 4, lastDotIndex);
                return Long.valueOf(timestamp);
            } catch (Exception e) {
                // A name with no dot, or with non-numeric text in that span, throws here; the
                // stack trace is printed and the method returns 0.
                e.printStackTrace();
            }
        }
        return new Long(0L);
    }
}
