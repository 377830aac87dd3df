package engine;

import model.DeviceModels;

import dsp.DspListener;

/**
 * The MV7 as a preview shows it.
 */
public class Mv7Profile extends PreviewProfile {
    public Mv7Profile(DspListener listener) {
        super(listener, DeviceModels.MV7);
    }
}
