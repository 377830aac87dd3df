/*
 * Builds download target paths in the app's external files directory from the last segment of a
 * given path, and holds the context's default shared preferences.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import prefs.PreferenceHelper;

public class DownloadStorage implements PreferencesContext
{
    public DownloadStorage(Context ctx)
    {
        this.context = ctx;

        this.preferences = PreferenceHelper.getDefaultSharedPreferences(context);
    }

    @Override
    public String resolvePath(String file)
    {
        // Everything up to the last '/' is dropped, so "a/b/fw.pack" becomes "fw.pack"; with no
        // slash, lastIndexOf gives -1 and the whole string is kept.
        String filename = file.substring(file.lastIndexOf('/') + 1);

        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator + filename;
    }



    public Context                                          context;
    public SharedPreferences                                preferences;
 }
