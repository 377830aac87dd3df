package engine;

import model.DeviceModels;

import dsp.DspListener;

/**
 * The MVi as a preview shows it.
 */
public class MviProfile extends PreviewProfile {
    public MviProfile(DspListener listener) {
        super(listener, DeviceModels.MVI);
    }
}
