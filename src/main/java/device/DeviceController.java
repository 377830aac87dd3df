package device;

import dsp.AppServices;
import dsp.DspListener;
import model.DeviceModels;

/**
 * What the device settings screen talks to: device is the connected microphone (through
 * AppServices), or the preview profile while a preview shows. Reports from either reach
 * dspListener.
 */
public class DeviceController {
    public final AppServices service;
    public final DspListener dspListener;
    public DeviceInterface device;
    /**
     * The preview profile, or null when no preview was chosen.
     */
    public DeviceInterface micProfile;

    public DeviceController(AppServices service, DspListener dspListener) {
        this.service = service;
        this.dspListener = dspListener;
        this.device = service;
        service.addListener(dspListener);
    }

    public boolean isPreviewMode() {
        return micProfile != null && device == micProfile;
    }

    /**
     * Shows micProfile in place of the microphone and tells the listener, as on a connection, so
     * the screen reloads its values.
     */
    public void notifyProfileChanged() {
        if (micProfile != null) {
            device = micProfile;
            dspListener.onConnected();
        }
    }

    /**
     * Goes back to the connected microphone.
     */
    public void exitPreviewMode() {
        micProfile = null;
        device = service;
    }

    public boolean hasFeature(AppServices.Feature feature) {
        return device.hasFeature(feature);
    }

    public int getVendorId() {
        return device.getVendorId();
    }

    public int getProductId() {
        return device.getProductId();
    }

    /**
     * @return the model name, or null for a device that is none of the microphones
     */
    public String getModelName() {
        return DeviceModels.getModelName(getVendorId(), getProductId());
    }

    public int getMode() {
        return device.getMode();
    }

    public AppServices.BoostLevel getBoost() {
        return device.getBoost();
    }

    public AppServices.Switch2 getLimiter() {
        return device.getLimiter();
    }

    public AppServices.CompressorMode getCompressor() {
        return device.getCompressor();
    }

    /**
     * @param band 1..5
     */
    public AppServices.EqBandType getEqGain(int band) {
        return device.getEqLevel(band);
    }

    public AppServices.StereoMode getStereoMode() {
        return device.getStereoMode();
    }

    public AppServices.Switch2 getStereoSwap() {
        return device.getStereoSwap();
    }

    public AppServices.StereoWidth getStereoWidth() {
        return device.getStereoWidth();
    }

    public AppServices.HpfFrequency getHpf() {
        return device.getHpf();
    }

    public int getMonitorMix() {
        return device.getMonitorMix();
    }

    public String getInterfaceId() {
        return device.getInterfaceId();
    }

    public AppServices.EqMode getSm7Eq() {
        return device.getSm7Eq();
    }

    public String getFirmwareVersion() {
        return device.getFirmwareVersion();
    }

    public String getDspVersion() {
        return device.getDspVersion();
    }
}
