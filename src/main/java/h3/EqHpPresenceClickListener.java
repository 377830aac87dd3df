package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import dsp.AppServices;

/**
 * Listens for clicks on the equalization options
 */
public class EqHpPresenceClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public EqHpPresenceClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    /**
     * Handle click events for EQ controls
     * @param v the view which was pressed
     */
    @Override
    public void onClick(View v) {
        // Mic refresh is paused first, before the EQ mode is set to high-pass plus presence, like
        // the other EQ listeners.
        AdvancedSettingsFragment.pauseMicRefresh(owner);
        owner.deviceController.device.setEqMode(AppServices.EqMode.EQ_HP_PRESENCE);

    }
}
