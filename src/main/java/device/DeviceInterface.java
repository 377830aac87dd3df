package device;

import dsp.AppServices;
import dsp.DspListener;

/**
 * The settings of a microphone's DSP, as the screens read and change them. AppServices answers for
 * the connected microphone, the preview profiles for one that is only shown. Getters return the
 * last known value (UNKNOWN, "" or -1 until the microphone reports one); changes arrive through the
 * listeners.
 */
public interface DeviceInterface {

    boolean hasFeature(AppServices.Feature feature);

    int getVendorId();

    int getProductId();

    /**
     * @return the name of DSP mode number mode, or "N/A"
     */
    String getInputName(int mode);

    int getMode();

    void setMode(int mode);

    float getMinGain();

    float getMaxGain();

    float getGain();

    void setGain(float gain);

    AppServices.Switch2 getLimiter();

    void setLimiter(AppServices.Switch2 state);

    AppServices.Switch2 getCompressorState();

    void setCompressorEnabled(AppServices.Switch2 state);

    AppServices.CompressorMode getCompressor();

    void setCompressor(AppServices.CompressorMode mode);

    AppServices.BoostLevel getBoost();

    void setBoost(AppServices.BoostLevel level);

    /**
     * @param band 1..5
     */
    AppServices.EqBandType getEqLevel(int band);

    /**
     * @param band 1..5
     */
    void setEqBand(int band, AppServices.EqBandType level);

    /**
     * true mutes the microphone while its EQ is being rewritten, false turns it back on.
     */
    void refreshEq(boolean mute);

    AppServices.EqMode getSm7Eq();

    void setEqMode(AppServices.EqMode mode);

    AppServices.StereoMode getStereoMode();

    void setStereoMode(AppServices.StereoMode mode);

    AppServices.StereoWidth getStereoWidth();

    void setStereoWidth(AppServices.StereoWidth width);

    AppServices.Switch2 getStereoSwap();

    void setStereoSwap(AppServices.Switch2 state);

    AppServices.HpfFrequency getHpf();

    void setHpf(AppServices.HpfFrequency frequency);

    /**
     * @return 0..100
     */
    int getMonitorMix();

    void setMonitorMix(int mix);

    AppServices.Switch2 getLock();

    void setLock(AppServices.Switch2 state);

    AppServices.Switch2 getDimming();

    void setDimming(AppServices.Switch2 state);

    AppServices.Switch2 getMetering();

    void setMetering(AppServices.Switch2 state);

    AppServices.AlcMode getAlc();

    AppServices.Switch2 getDeesser();

    AppServices.Switch2 getBassTamer();

    String getFirmwareVersion();

    String getDspVersion();

    String getPackageVersion();

    String getSerialNumber();

    String getInterfaceId();

    void addListener(DspListener listener);

    void removeListener(DspListener listener);
}
