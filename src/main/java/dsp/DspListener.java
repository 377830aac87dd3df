/*
 * Each callback hands over the new value itself, so a listener added through
 * DeviceInterface.addListener can update its screen without calling back into the getters;
 * PreviewProfile fires these synchronously from its setters, on whatever thread called the setter.
 */
package dsp;

/**
 * Hears what a microphone's protocol learns from the device. Protocols call these on their input
 * thread; UiThreadDelegate moves them to the UI thread.
 */
public interface DspListener {

    void onConnected();

    void onDisconnected();

    void onDspBooted();

    void onDspModeChanged(int mode);

    void onMonitorMixChanged(int mix);

    void onGainChanged(float gain);

    void onVolumeChanged(float volume);

    void onFwVersionChanged(String version);

    void onDspVersionChanged(String version);

    void onPkgVersionChanged(String version);

    void onSerialNumberChanged(String serialNumber);

    void onSapSerialNumberChanged(String serialNumber);

    void onInterfaceIdChanged(String interfaceId);

    void onCompressorEnabledChanged(AppServices.Switch2 state);

    void onDeesserChanged(AppServices.Switch2 state);

    void onStereoSwapChanged(AppServices.Switch2 state);

    void onLockChanged(AppServices.Switch2 state);

    void onMeteringChanged(AppServices.Switch2 state);

    /**
     * PreviewProfile.refreshEq reports its mute argument here, ON when the EQ rewrite starts and
     * OFF when it ends, so a screen can follow that mute through this callback.
     */
    void onBypassChanged(AppServices.Switch2 state);

    void onLimiterChanged(AppServices.Switch2 state);

    void onDimmingChanged(AppServices.Switch2 state);

    void onBassTamerChanged(AppServices.Switch2 state);

    void onStereoModeChanged(AppServices.StereoMode mode);

    void onStereoWidthChanged(AppServices.StereoWidth width);

    void onAlcModeChanged(AppServices.AlcMode mode);

    void onHpfFrequencyChanged(AppServices.HpfFrequency frequency);

    void onCompressorModeChanged(AppServices.CompressorMode mode);

    void onBoostLevelChanged(AppServices.BoostLevel level);

    /**
     * Carries the SM7 EQ setting that setEqMode applies, not one of the five numbered bands, which
     * arrive through onEqBandChanged.
     */
    void onSm7EqChanged(AppServices.EqMode mode);

    /**
     * @param band 1..5
     */
    void onEqBandChanged(int band, AppServices.EqBandType level);
}
