/*
 * Click handler that first pauses the owner's mic refresh and then sets the device equalizer mode
 * to EQ_HP, the same pattern the other EQ mode listeners follow.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import dsp.AppServices;

public class EqHpClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public EqHpClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AdvancedSettingsFragment.pauseMicRefresh(owner);
        owner.deviceController.device.setEqMode(AppServices.EqMode.EQ_HP);
    }
}
