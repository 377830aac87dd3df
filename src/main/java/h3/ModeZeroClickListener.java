/*
 * Click handler that asks the owner to select mode 0; ModeOneClickListener does the same for mode
 * 1.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class ModeZeroClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public ModeZeroClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectMode(0);
    }
}
