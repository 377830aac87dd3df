/*
 * Sets one equalizer band on the device from a gain in decibels, converted by EqBandType.fromDb,
 * then refreshes the equalizer without forcing it.
 */
package h3;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import dsp.AppServices;

public class SetBandGainRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;
    /**
     * Band number passed straight to setEqBand; ApplyPresetRunnable numbers bands from 1.
     */
    public final int channel;
    public final float gainDb;

    public SetBandGainRunnable(AdvancedSettingsFragment owner, int channel, float gainDb) {
        this.owner = owner;
        this.channel = channel;
        this.gainDb = gainDb;
    }

    @Override
    public void run() {
        owner.deviceController.device.setEqBand(channel, AppServices.EqBandType.fromDb(gainDb));
        owner.deviceController.device.refreshEq(false);
    }
}
