/*
 * Closes the owning settings fragment's theme dialog when clicked, and does nothing if that dialog
 * is absent or already hidden.
 */
package ui.settings;

import android.app.Dialog;
import android.view.View;

public class DismissDialogClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    public DismissDialogClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override public void onClick(View view) {
        Dialog dialog = owner.themeDialog;
        if (dialog != null && dialog.isShowing()) {
            owner.themeDialog.dismiss();
        }
    }
}
