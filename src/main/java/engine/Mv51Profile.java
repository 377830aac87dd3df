package engine;

import model.DeviceModels;

import dsp.DspListener;

/**
 * The MV51 as a preview shows it.
 */
public class Mv51Profile extends PreviewProfile {
    public Mv51Profile(DspListener listener) {
        super(listener, DeviceModels.MV51);
    }
}
