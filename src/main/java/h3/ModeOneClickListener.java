/*
 * Click handler that asks the owner to select mode 1; ModeZeroClickListener does the same for mode
 * 0.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class ModeOneClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public ModeOneClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectMode(1);
    }
}
