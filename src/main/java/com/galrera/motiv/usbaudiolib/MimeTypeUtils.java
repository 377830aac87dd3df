package com.galrera.motiv.usbaudiolib;

import android.webkit.MimeTypeMap;

/**
 * MIME type helpers for AudioFile.
 */
public class MimeTypeUtils {
    /**
     * The extension the map gives for a MIME type, ignoring case and parameters such as
     * "; codecs=1". Null when the type is null or unknown to the map.
     */
    public static String getExtensionFromMimeType(MimeTypeMap mimeTypeMap, String mimeType) {
        if (mimeType == null)
            return null;
        int semi = mimeType.indexOf(';');
        if (semi >= 0)
            mimeType = mimeType.substring(0, semi);
        return mimeTypeMap.getExtensionFromMimeType(mimeType.trim().toLowerCase(java.util.Locale.ROOT));
    }
}
