package h3;

import android.os.Handler;
import android.os.Looper;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import panels.GainPanelUpdate;
import preset.Preset;
import settings.MicSettings;
import util.DeviceUtils;

public class ApplyPresetRunnable implements Runnable {

    public final AdvancedSettingsFragment owner;
    public final Preset state;

    public ApplyPresetRunnable(AdvancedSettingsFragment owner, Preset state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void run() {
        MicSettings.Mode mode = state.mode;
        // UNKNOWN is skipped, so the mic keeps its current mode.
        if (mode != MicSettings.Mode.UNKNOWN) {
            owner.deviceController.mic.setMode(mode);
        }

        // apply the equalizer bands one after another
        int band = 1;
        // Bands are numbered from 1 in array order. Every post uses the same 200 ms delay, so they
        // run in posting order about 200 ms later.
        for (float gainDb : state.eqBands) {
            owner.setUpdating(true);
            owner.handler.postDelayed(new SetBandGainRunnable(owner, band, gainDb), 200L);
            band++;
        }

        owner.deviceController.mic.setMicGainBoost(state.micGainBoost);
        owner.deviceController.mic.setStereoSwap(state.stereoSwap);
        owner.deviceController.mic.setHighPassFilter(state.hpfIndex);
        owner.deviceController.mic.setMicPosition(state.micPosition);
        owner.deviceController.mic.setTone(state.tone);

        // This runs on the current thread's looper one second later, so this method must run on a
        // looper thread.
        new Handler(Looper.myLooper()).postDelayed(new GainPanelUpdate(owner.gainPanel, state.gain), 1000L);

        // Compressor, limiter, EQ mode and gain are written only when the device lacks auto mode
        // or the preset type is 1.
        if (!DeviceUtils.supportsAutoMode(owner.deviceController.getModelName(), owner.deviceController.getFirmwareVersion())
                || state.presetType == 1) {
            MicSettings.CompressorLevel compressor = state.compressor;
            if (compressor == MicSettings.CompressorLevel.OFF) {
                owner.deviceController.mic.setCompressorEnabled(MicSettings.OnOff.OFF);
            } else {
                owner.deviceController.mic.setCompressorEnabled(MicSettings.OnOff.ON);
            }
            owner.deviceController.mic.setCompressorLevel(compressor);
            owner.deviceController.mic.setLimiter(state.limiter);
            owner.deviceController.mic.setEqMode(state.eqMode);
            // Gain is sent only when a gain panel exists.
            if (owner.gainPanel != null) {
                owner.deviceController.mic.setGain(state.gain);
            }
        }

        owner.refreshUi();
    }
}
