package app.oblanex;

import android.view.View;
import android.view.ViewGroup;

import com.galrera.motiv.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import version.FirmwareVersion;

/**
 * Reads the version out of a firmware package's file name, finds views by id, and holds the
 * styleable arrays of the timeline and waveform views.
 */
public class FirmwareParser {
    // TimeStampView: color, minWidth, textOffset, fillColor, textSize
    public static final int[] ATTR_SET = R.styleable.TimeStampView;
    // FadeTimeStampView: color, cornerRadius, (unused), fillColor, textSize
    public static final int[] timeStampAttrs = R.styleable.FadeTimeStampView;
    // WaveformView: markerColor
    public static final int[] markerViewAttrs = R.styleable.WaveformView;

    /**
     * Matches the file name of path against fileNamePattern, whose group 1 is the version:
     * "/fw/MV7.1.2.pack" with "MV7\\.([0-9|.]*)\\.pack" gives "1.2". Null when the name does not
     * match.
     */
    public static FirmwareVersion parse(String path, String fileNamePattern) {
        if (path == null || fileNamePattern == null) {
            return null;
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        Matcher matcher = Pattern.compile(fileNamePattern).matcher(fileName);
        if (!matcher.matches() || matcher.groupCount() < 1) {
            return null;
        }
        return new FirmwareVersion(matcher.group(1));
    }

    /**
     * The first view with the id under one of rootView's children, or null.
     */
    public static View findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
