package app.download;

/**
 * Where downloads are kept: maps a download's name or URL to the path of its local file.
 */
public interface PreferencesContext
{
    String resolvePath(String file);
}
