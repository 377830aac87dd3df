package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import settings.MicSettings;

public class EqHpClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public EqHpClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Mic refresh is paused first, before the EQ mode is set to high-pass.
        AdvancedSettingsFragment.pauseMicRefresh(owner);
        owner.deviceController.mic.setEqMode(MicSettings.EqMode.EQ_HP);
    }
}
