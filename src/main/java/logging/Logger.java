package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Log output of the analytics agent and the review service: the static log() with its switch and
 * level, and tagged instances that format their messages.
 */
public final class Logger {
    /**
     * While false, log() writes nothing.
     */
    public static boolean enabled;
    /**
     * Lowest android.util.Log priority that log() writes (5 = WARN).
     */
    public static int level = 5;

    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void log(int priority, String tag, String message) {
        if (enabled && priority >= level) {
            Log.println(priority, tag, message);
        }
    }

    public void debug(String format, Object... args) {
        Log.d(tag, String.format(Locale.US, format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, String.format(Locale.US, format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, String.format(Locale.US, format, args));
    }
}
