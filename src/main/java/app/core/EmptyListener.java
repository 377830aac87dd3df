/*
 * No-op DspListener: every callback body is empty, so an instance can be registered wherever a
 * listener is required and all device events are dropped. Subclasses can override only the
 * callbacks they need and keep silent handling for the rest.
 */
package app.core;

import dsp.AppServices;
import dsp.DspListener;

/**
 * Empty implementation of {@link dsp.DspListener}.
 */
public class EmptyListener implements DspListener {
    /**
     * Numeric and text values, such as the DSP mode, gain and version strings, arrive through
     * these callbacks and are ignored.
     */
    @Override
    public void onDspModeChanged(int param) {
    }

    @Override
    public void onGainChanged(float param) {
    }

    @Override
    public void onFwVersionChanged(String param) {
    }

    /**
     * Connection and boot events are ignored too; a subclass that tracks link state needs to
     * override both onConnected and onDisconnected.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDspBooted() {
    }

    @Override
    public void onMonitorMixChanged(int value) {
    }

    @Override
    public void onDspVersionChanged(String text) {
    }

    @Override
    public void onPkgVersionChanged(String text) {

    }

    @Override
    public void onSerialNumberChanged(String text) {

    }

    @Override
    public void onSapSerialNumberChanged(String text) {

    }

    @Override
    public void onInterfaceIdChanged(String text) {

    }

    /**
     * Each on/off setting reports an AppServices.Switch2 value; none of these switch callbacks
     * does anything here.
     */
    @Override
    public void onCompressorEnabledChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onDeesserChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onStereoSwapChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onMeteringChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onBypassChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onLimiterChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onDimmingChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onBassTamerChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onLockChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onVolumeChanged(float value) {

    }

    /**
     * Mode, width, frequency and level settings arrive as AppServices enum values and are dropped
     * in the same way.
     */
    @Override
    public void onStereoModeChanged(AppServices.StereoMode mode) {

    }

    @Override
    public void onStereoWidthChanged(AppServices.StereoWidth width) {

    }

    @Override
    public void onAlcModeChanged(AppServices.AlcMode mode) {

    }

    @Override
    public void onHpfFrequencyChanged(AppServices.HpfFrequency frequency) {

    }

    @Override
    public void onCompressorModeChanged(AppServices.CompressorMode mode) {

    }

    @Override
    public void onBoostLevelChanged(AppServices.BoostLevel level) {

    }

    @Override
    public void onSm7EqChanged(AppServices.EqMode mode) {

    }

    /**
     * Receives the band index together with its band type; both are ignored.
     */
    @Override
    public void onEqBandChanged(int band, AppServices.EqBandType eqBandType) {

    }
}
