/*
 * Runs on the main looper after a mode change. It re-enables the mode buttons and, when the
 * fragment has a host, has that host refresh its gain fragments; the host must be an
 * AdvancedSettingsFragment.
 */
package app.recording;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

public class ModeEnableRunnable implements Runnable {
    public final ModeFragment modeFragment;

    public ModeEnableRunnable(ModeFragment modeFragment) {
        this.modeFragment = modeFragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.modeFragment.setModeButtonsEnabled(true);
        ModeFragment.ModeHost modeHost = this.modeFragment.host;
        if (modeHost != null) {
            ((AdvancedSettingsFragment) modeHost).refreshGainFragments();
        }
    }
}
