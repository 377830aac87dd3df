package h3;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class BandLabelRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;
    public final int index;

    public BandLabelRunnable(AdvancedSettingsFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        // index is 0-based into eqGains, while bands are numbered from 1, so index + 1 is
        // passed.
        AdvancedSettingsFragment.updateEqBand(owner, index + 1, owner.eqGains[index]);
    }
}
