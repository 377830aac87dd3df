/*
 * Applies a theme chosen in the settings theme dialog. It maps the tapped row to a night mode and
 * stores three theme flags. It then switches the app's night mode and theme and logs the change
 * together with the previous theme. Last, it records the selection and closes the dialog. Tapping
 * the already selected row only closes the dialog.
 */
package ui.settings;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.galrera.motiv.MotivActivity;

import analytics.consent.AnalyticsManager;
import app.core.MediaStoreUtils;
import prefs.PreferenceHelper;

public class ThemeOptionClickListener implements View.OnClickListener {
    public final SettingsFragment.ThemeAdapter adapter;
    public final int position;

    public ThemeOptionClickListener(SettingsFragment.ThemeAdapter adapter, SettingsFragment.ThemeAdapter.ThemeViewHolder holder, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override public void onClick(View view) {
        if (position != adapter.selectedIndex) {
            MotivActivity hostActivity = (MotivActivity) adapter.owner.getActivity();
            // When checks are hidden nothing is saved or applied, but selectedIndex still moves to
            // the tapped row.
            if(adapter.showChecks) {
                int themeMode;
                boolean light;
                boolean system;
                boolean dark;
                // Rows map to AppCompatDelegate modes: 0 to MODE_NIGHT_NO (1), 1 to MODE_NIGHT_YES
                // (2) and 2 to MODE_NIGHT_FOLLOW_SYSTEM (-1); any other position falls back to
                // dark.
                switch (position) {
                case 0:
                    themeMode = 1;
                    light = true;
                    system = false;
                    dark = false;
                    break;
                case 1:
                    themeMode = 2;
                    light = false;
                    system = false;
                    dark = true;
                    break;
                case 2:
                    themeMode = -1;
                    light = false;
                    system = true;
                    dark = false;
                    break;
                default:
                    themeMode = 2;
                    light = false;
                    system = false;
                    dark = true;
                }
                // Exactly one of the three stored flags is true after this block; each is written
                // through its own editor with apply, so the writes complete asynchronously.
                MediaStoreUtils.setPrefBoolean(hostActivity, "prefsCheckboxLightTheme", light);
                SharedPreferences.Editor darkEditor = PreferenceHelper.getDefaultPreferences(hostActivity).edit();
                darkEditor.putBoolean("prefsCheckboxDarkTheme", dark);
                darkEditor.apply();
                SharedPreferences.Editor systemEditor = PreferenceHelper.getDefaultPreferences(hostActivity).edit();
                systemEditor.putBoolean("prefsCheckboxSystemTheme", system);
                systemEditor.apply();

                SettingsFragment.ThemeSelectListener listener = adapter.selectListener;
                if (listener != null) {
                    // The listener must be a SettingsFragment.ThemeListener or this cast throws;
                    // with no listener the preferences are saved but the mode is not changed.
                    SettingsFragment settings = ((SettingsFragment.ThemeListener) listener).owner;
                    AppCompatDelegate.setDefaultNightMode(themeMode);
                    // Theme in use before this selection, reported alongside the new one
                    String previousTheme;
                    // Read after setDefaultNightMode but before applyNightMode, from the
                    // activity's current state.
                    if (MediaStoreUtils.isNightMode(settings.motivActivity)) {
                        previousTheme = "Dark";
                    } else {
                        previousTheme = "Light";
                    }
                    hostActivity.applyNightMode();
                    boolean lightTheme = true;
                    if (light) {
                        AnalyticsManager.tracker.logThemeChange("Light", previousTheme);
                    } else if (dark) {
                        AnalyticsManager.tracker.logThemeChange("Dark", previousTheme);
                        lightTheme = false;
                    } else {
                        // For the system option the light flag follows the night mode now in
                        // effect; for example, a device in dark mode gives lightTheme false.
                        lightTheme = !MediaStoreUtils.isNightMode(settings.getContext());
                        AnalyticsManager.tracker.logThemeChange("System", previousTheme);
                    }
                    settings.motivActivity.applyTheme(!lightTheme);
                    // The analytics sheet is recoloured only when a fragment with that tag is
                    // present in the fragment manager.
                    if (settings.requireActivity().getSupportFragmentManager().findFragmentByTag("AnalyticsBottomSheet") != null) {
                        settings.analyticsSheet.initTextColors();
                    }
                }
            }
            adapter.selectedIndex = position;
        }
        // themeDialog is dismissed on every path without a null check.
        adapter.owner.themeDialog.dismiss();
    }
}
