package ui.settings;

import android.view.View;

public class OpenSheetClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    public OpenSheetClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    /**
     * Closes the firmware package sheet of the fragment this listener was built with.
     */
    @Override public void onClick(View v) {
        SettingsFragment.dismissFwPackageDialog(owner);
    }
}
