package dsp;

import d.DspCommand;

/**
 * Reports fixed versions: both queries notify at once and return null instead of a command.
 */
public class PlainAudioDevice extends DspCodec {
    @Override
    public DspCommand buildDspVersionQuery() {
        dspVersion = "1.0.0.1";
        notifyDspVersion();
        return null;
    }

    @Override
    public DspCommand buildFwVersionQuery() {
        fwVersion = "1.0.3.0";

        notifyFwVersion();
        return null;
    }
}
