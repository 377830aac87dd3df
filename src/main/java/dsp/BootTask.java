package dsp;

import java.util.TimerTask;

/**
 * Runs when the DSP has not reported dspBooted within the boot timeout: the startup sequence goes
 * ahead as if it had.
 */
public class BootTask extends TimerTask {
    public final AdvancedParamsBase owner;

    public BootTask(AdvancedParamsBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onDspBooted("");
    }
}
