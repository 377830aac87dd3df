/*
 * Plain data holder for one settings row: a title, a value and a header flag.
 */
package ui.settings;

public class SettingsItem {
    public String title;
    public String value;
    public boolean isHeader;
}
