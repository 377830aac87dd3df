/*
 * Dismisses the owner's connect dialog if one is showing and then clears the reference, so running
 * it again does nothing.
 */
package h3;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class DismissDialogRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;

    public DismissDialogRunnable(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(owner.connectDialog != null) {
            owner.connectDialog.dismiss();
            owner.connectDialog = null;
        }
    }
}
