/*
 * Answers every DspControl call without touching hardware, and keeps no fields, so one instance
 * can be shared and none of its methods throws. Callers still see a few defaults that differ from
 * a real mixer: a gain range of 0 to 0, vendor and product id 0, "N/A" as every input name, and
 * listeners that are never stored, so none is ever called back.
 */
package dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Implements DspControl with no device behind it. hasFeature is false for every feature,
 * getters return fixed defaults (OFF, 0, empty string, the lowest enum setting), and every setter,
 * open and close does nothing.
 */
public final class NullMixerState implements AppServices.DspControl {
    /**
     * Ignores both the device and the connection, so close has nothing to release.
     */
    @Override
    public void open(final UsbDevice device, final UsbDeviceConnection conn) {
    }

    @Override
    public boolean hasFeature(AppServices.Feature param) {
        // Returns false for any argument, null included.
        return false;
    }

    @Override
    public int getVendorId() { return 0; }

    @Override
    public float getGain() {
        return 0;
    }

    @Override
    public String getDspVersion() {
        return "";
    }

    @Override
    public String getFirmwareVersion() { return ""; }

    @Override
    public String getPackageVersion() {
        return "";
    }

    @Override
    public void setBoost(AppServices.BoostLevel value) {}

    @Override
    public AppServices.Switch2 getMetering() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getDeesser() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getBassTamer() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public void setDimming(AppServices.Switch2 value) {}

    @Override
    public void setCompressorEnabled(AppServices.Switch2 state) {}

    @Override
    public void setHpf(AppServices.HpfFrequency freq) {}

    @Override
    public String getInterfaceId() {
        return "";
    }

    @Override
    public void setStereoMode(AppServices.StereoMode value) {}

    @Override
    public void setMonitorMix(int value) {}

    @Override
    public AppServices.Switch2 getDimming() {
        return AppServices.Switch2.OFF;
    }

    /**
     * The listener is dropped, so no event ever reaches it and removeListener has nothing to
     * remove.
     */
    @Override
    public void addListener(DspListener listener) {}

    @Override
    public AppServices.StereoMode getStereoMode() {
        return AppServices.StereoMode.MONO;
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public void setStereoSwap(AppServices.Switch2 state) {}

    @Override
    public void setEqBand(int freq_band, AppServices.EqBandType type) {}

    @Override
    public AppServices.HpfFrequency getHpf() {
        return AppServices.HpfFrequency.HPF_OFF;
    }

    @Override
    public void setEqMode(AppServices.EqMode value) {}

    @Override
    public int getProductId() {
        return 0;
    }

    @Override
    public void setStereoWidth(AppServices.StereoWidth mode) {}

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public AppServices.AlcMode getAlc() { return AppServices.AlcMode.ALC_OFF; }

    @Override
    public void setLimiter(AppServices.Switch2 state) {}

    @Override
    public AppServices.Switch2 getLimiter() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public void setGain(float value) {}

    @Override
    public int getMonitorMix() {
        return 0;
    }

    @Override
    public void close() {}

    /**
     * Min and max are both 0, a zero-width range, unlike the 0 to 36 range that MixerProtocolBase
     * reports.
     */
    @Override
    public float getMinGain() {
        return 0;
    }

    @Override
    public float getMaxGain() {
        return 0;
    }

    @Override
    public void setMode(int value) {}

    @Override
    public AppServices.Switch2 getCompressorState() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getStereoSwap() {
        return AppServices.Switch2.OFF;
    }

    /**
     * Returns "N/A" for any channel number; it is the only text getter here whose default is not
     * the empty string.
     */
    @Override
    public String getInputName(int channel) { return "N/A"; }

    @Override
    public void refreshEq(boolean state) {}

    /**
     * Reports OFF, in line with HPF_OFF, ALC_OFF, EQ_OFF, BOOST_0DB, MONO and WIDTH_0_DEG from the
     * other enum getters.
     */
    @Override
    public AppServices.CompressorMode getCompressor() { return AppServices.CompressorMode.OFF; }

    @Override
    public void setCompressor(AppServices.CompressorMode name) {}

    @Override
    public AppServices.BoostLevel getBoost() { return AppServices.BoostLevel.BOOST_0DB; }

    @Override
    public void setMetering(AppServices.Switch2 value) {}

    @Override
    public void setLock(AppServices.Switch2 on) { }

    @Override
    public AppServices.Switch2 getLock() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.EqMode getSm7Eq() { return AppServices.EqMode.EQ_OFF; }

    /**
     * freq_band is not checked, so any index, negative ones included, gets OFF.
     */
    @Override
    public AppServices.EqBandType getEqLevel(int freq_band) {
        return AppServices.EqBandType.OFF;
    }

    @Override
    public AppServices.StereoWidth getStereoWidth() {
        return AppServices.StereoWidth.WIDTH_0_DEG;
    }

    @Override
    public void removeListener(DspListener listener) {}
}
