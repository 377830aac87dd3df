package ui.settings;

/**
 * Plain holder. Fields start as null, null and false.
 */
public class SettingsItem {
    public String label;
    public String value;
    public boolean selected;
}
