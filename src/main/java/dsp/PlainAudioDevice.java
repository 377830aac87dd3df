/*
 * Device whose version queries send nothing: each stores a fixed version string, calls its notify
 * method and returns a null command.
 */
package dsp;

import dsp.AdvancedParamsBase.Command;

public class PlainAudioDevice extends BaseDevice {
    @Override
    public Command buildDspVersionQuery() {
        dspVersion = "1.0.0.1";
        notifyDspVersion();
        return null;
    }

    @Override
    public Command buildFwVersionQuery() {
        fwVersion = "1.0.3.0";

        notifyFwVersion();
        return null;
    }
}
