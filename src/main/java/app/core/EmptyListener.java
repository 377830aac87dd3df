package app.core;

import dsp.AppServices;
import dsp.DspListener;

/**
 * Empty implementation of {@link dsp.DspListener}.
 */
public class EmptyListener implements DspListener {
    /**
     * Every callback ignores its arguments, so an instance can stand in wherever a DspListener is
     * required without reacting to any event.
     */
    @Override
    public void onIntChanged(int param) {
    }

    @Override
    public void onFloatValue(float param) {
    }

    @Override
    public void onStringChanged(String param) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onIntSet(int value) {
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public void onNameChanged(String text) {

    }

    @Override
    public void onPathChanged(String text) {

    }

    @Override
    public void onLabelChanged(String text) {

    }

    @Override
    public void onTextSet(String text) {

    }

    /**
     * Switch events receive an AppServices.Switch2 id that is never read, so null or any other
     * value is accepted.
     */
    @Override
    public void onSwitchSelected(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchDisabled(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchSet(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchUpdated(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchFinished(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchReset(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchHold(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchToggled(AppServices.Switch2 id) {

    }

    @Override
    public void onSwitchChanged(AppServices.Switch2 id) {

    }

    @Override
    public void onLevelChanged(float value) {

    }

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
    public void onHpfChanged(AppServices.HpfFrequency frequency) {

    }

    @Override
    public void onCompressorModeChanged(AppServices.CompressorMode mode) {

    }

    @Override
    public void onBoostChanged(AppServices.BoostLevel level) {

    }

    @Override
    public void onEqModeChanged(AppServices.EqMode mode) {

    }

    /**
     * Band index and band type are not checked; any values, null included, are dropped.
     */
    @Override
    public void onEqBandChanged(int band, AppServices.EqBandType eqBandType) {

    }
}
