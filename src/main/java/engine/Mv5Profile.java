package engine;

import model.DeviceModels;

import dsp.DspListener;

/**
 * The MV5 as a preview shows it.
 */
public class Mv5Profile extends PreviewProfile {
    public Mv5Profile(DspListener listener) {
        super(listener, DeviceModels.MV5);
    }
}
