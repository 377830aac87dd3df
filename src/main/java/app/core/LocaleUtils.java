/*
 * Helpers that choose a locale and format numbers with it. getCurrentLocale returns the device
 * default, except that an Arabic default is replaced by English. formatLocalized passes that
 * choice to String.format.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;
import java.util.Objects;

public class LocaleUtils {

    public static LocaleUtils instance;

    //retrieve primary locale of configuration
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getConfigLocale(Configuration config)
    {
        // Takes the first entry of the configuration's locale list, which needs API level N or
        // later.
        return config.getLocales().get(0);
    }

    //get the default locale, english for arabic
    public static Locale getCurrentLocale(){
        String lang = Locale.getDefault().getLanguage();
        Objects.requireNonNull(lang);
        // For example, with device language "ar", formatLocalized("%.1f", 2.5f) is formatted with
        // Locale.ENGLISH and gives "2.5".
        if (lang.equals("ar")) {
            return Locale.ENGLISH;
        }
        return Locale.getDefault();
    }

    //wrapper for localized string.format
    public static String formatLocalized(String format, float value) {
        return String.format(LocaleUtils.getCurrentLocale(), format, value);
    }

}
