/*
 * Click handler that hides the owner's monitor container by passing false to
 * setMonitorContainerVisible; it never shows the container.
 */
package h3;

import android.view.View;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class ToggleClickListener implements View.OnClickListener {

    public final AdvancedSettingsFragment owner;

    public ToggleClickListener(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setMonitorContainerVisible(false);
    }
}
