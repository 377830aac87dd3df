package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings live in the default shared preferences; the callers' four names all return
 * that one file. The "com.galrera.motiv" file of MotivApplication.prefs is a separate one.
 */
public final class PreferenceHelper {
    private PreferenceHelper() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPrefs(Context context) {
        return getDefaultSharedPreferences(context);
    }
}
