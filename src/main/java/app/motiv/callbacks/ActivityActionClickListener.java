/*
 * Handles two kinds of button click on the main activity, chosen by kind. Kind 0 is the permission
 * dialog's action button. Any other kind refreshes the device shown in the advanced settings.
 */
package app.motiv.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;
import checks.CollectionChecks;

public final class ActivityActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MotivActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // While permission stays rejected, the button opens this app's system settings
                // page through a package URI, and the dialog is left showing.
                if (this.activity.permissionRejected) {
                    MotivActivity motivActivity = this.activity;
                    motivActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + motivActivity.getPackageName())));
                    return;
                }
                this.activity.permissionDialog.dismiss();
                this.activity.startUpdateCheck();
                return;
            default:
                AdvancedSettingsFragment advSetFrag = this.activity.recordFragment.advSettingsFragment;
                // With no advanced settings fragment the click does nothing. Otherwise the device
                // state is released first, then shown as empty or refreshed depending on
                // CollectionChecks.isEnabled().
                if (advSetFrag != null) {
                    advSetFrag.releaseDeviceState();
                    if (!CollectionChecks.isEnabled()) {
                        advSetFrag.showNoDeviceState();
                        return;
                    } else {
                        advSetFrag.refreshDevice();
                        return;
                    }
                }
                return;
        }
    }

    public ActivityActionClickListener(MotivActivity motivActivity, int kind) {
        this.kind = kind;
        this.activity = motivActivity;
    }
}
