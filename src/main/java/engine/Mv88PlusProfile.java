package engine;

import model.DeviceModels;

import dsp.DspListener;

/**
 * The MV88+ as a preview shows it.
 */
public class Mv88PlusProfile extends PreviewProfile {
    public Mv88PlusProfile(DspListener listener) {
        super(listener, DeviceModels.MV88_PLUS);
    }
}
