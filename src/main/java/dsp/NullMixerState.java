package dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Implements DspControl with no device behind it. supportsParameter is false for every feature,
 * getters return fixed defaults (OFF, 0, empty string, the lowest enum setting), and every setter,
 * open and close does nothing.
 */
public final class NullMixerState implements AppServices.DspControl {
    @Override
    public void open(final UsbDevice device, final UsbDeviceConnection conn) {
    }

    @Override
    public boolean supportsParameter(AppServices.Feature param) {
        return false;
    }

    @Override
    public int getMeterValue() { return 0; }

    @Override
    public float getGain() {
        return 0;
    }

    @Override
    public String getDspVersion() {
        return "";
    }

    @Override
    public String getFwVersion() { return ""; }

    @Override
    public String getPkgVersion() {
        return "";
    }

    @Override
    public void setBoost(AppServices.BoostLevel value) {}

    @Override
    public AppServices.Switch2 getMicMute() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getEqEnabled() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getHighPassEnabled() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public void setPhantomPower(AppServices.Switch2 value) {}

    @Override
    public void setEqEnabled(AppServices.Switch2 state) {}

    @Override
    public void setHighPassFilter(AppServices.HpfFrequency freq) {}

    @Override
    public String getInterfaceId() {
        return "";
    }

    @Override
    public void setChannelMode(AppServices.StereoMode value) {}

    @Override
    public void setChannel(int value) {}

    @Override
    public AppServices.Switch2 getAutoLevelEnabled() {
        return AppServices.Switch2.OFF;
    }

    /**
     * Listeners are not stored, so no callback ever fires and removeListener has nothing to
     * remove.
     */
    @Override
    public void addListener(DspListener listener) {}

    @Override
    public AppServices.StereoMode getChannelMode() {
        return AppServices.StereoMode.MONO;
    }

    @Override
    public int getBank() {
        return 0;
    }

    @Override
    public void setHighPassEnabled(AppServices.Switch2 state) {}

    @Override
    public void setEqBandType(int freq_band, AppServices.EqBandType type) {}

    @Override
    public AppServices.HpfFrequency getHighPassFilter() {
        return AppServices.HpfFrequency.HPF_OFF;
    }

    @Override
    public void setEqMode(AppServices.EqMode value) {}

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public void setStereoWidth(AppServices.StereoWidth mode) {}

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public AppServices.AlcMode getAutoLevelControl() { return AppServices.AlcMode.ALC_OFF; }

    @Override
    public void setLimiterEnabled(AppServices.Switch2 state) {}

    @Override
    public AppServices.Switch2 getLimiterEnabled() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public void setGain(float value) {}

    @Override
    public int getChannel() {
        return 0;
    }

    @Override
    public void close() {}

    @Override
    public float getMinGain() {
        // Min and max gain are both 0, so the reported range has zero width and getGain always
        // sits at both ends.
        return 0;
    }

    @Override
    public float getMaxGain() {
        return 0;
    }

    @Override
    public void setBank(int value) {}

    @Override
    public AppServices.Switch2 getCompressorEnabled() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getPhantomPower() {
        return AppServices.Switch2.OFF;
    }

    /**
     * "N/A" is returned for any channel index, including negative or out-of-range ones.
     */
    @Override
    public String getChannelLabel(int channel) { return "N/A"; }

    @Override
    public void setStereoLink(boolean state) {}

    @Override
    public AppServices.CompressorMode getCompressorLevel() { return AppServices.CompressorMode.OFF; }

    @Override
    public void setCompressorLevel(AppServices.CompressorMode name) {}

    @Override
    public AppServices.BoostLevel getBoost() { return AppServices.BoostLevel.BOOST_0DB; }

    @Override
    public void setMicMute(AppServices.Switch2 value) {}

    @Override
    public void setLock(AppServices.Switch2 on) { }

    @Override
    public AppServices.Switch2 getLock() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.EqMode getEqMode() { return AppServices.EqMode.EQ_OFF; }

    @Override
    public AppServices.EqBandType getEqBandType(int freq_band) {
        // The band index is ignored. Every band reports OFF.
        return AppServices.EqBandType.OFF;
    }

    @Override
    public AppServices.StereoWidth getStereoWidth() {
        return AppServices.StereoWidth.WIDTH_0_DEG;
    }

    @Override
    public void removeListener(DspListener listener) {}
}
