/*
 * Runnable that only calls the owner's refreshDevice, so the refresh can be posted to a Handler
 * and run later.
 */
package h3;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class RefreshStateRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;

    public RefreshStateRunnable(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshDevice();
    }
}
