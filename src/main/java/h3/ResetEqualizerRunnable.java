/*
 * Sets all five equalizer bands to PLUS_0DB, writing only the bands whose current gain differs,
 * then asks the device to refresh its equalizer.
 */
package h3;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import dsp.AppServices;

public class ResetEqualizerRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;

    public ResetEqualizerRunnable(AdvancedSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Bands are numbered 1 to 5; for example, if only band 3 reads a gain other than PLUS_0DB,
        // setEqBand is called just once.
        for (int i = 1; i <= 5; i++)
            if (owner.deviceController.getEqGain(i) != AppServices.EqBandType.PLUS_0DB)
                owner.deviceController.device.setEqBand(i, AppServices.EqBandType.PLUS_0DB);

        owner.deviceController.device.refreshEq(false);

        // set the confirmation text as content description of the reset button, then clear it again
        owner.eqResetButton.setContentDescription(owner.context.getResources().getString(R.string.txt_equalizer_confirm_reset));
        owner.eqResetButton.setContentDescription("");
    }
}
