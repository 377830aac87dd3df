package h3;

import android.os.Handler;
import android.os.Looper;

import com.galrera.motiv.advsettings.AdvancedSettingsFragment;

import app.recording.GainApplyRunnable;
import preset.Preset;
import dsp.AppServices;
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
        int mode = state.sampleRate;
        // An unknown mode (-1) is skipped, so the mic keeps its current mode.
        if (mode != -1) {
            owner.deviceController.device.setMode(mode);
        }

        // apply the equalizer bands one after another
        int band = 1;
        // Bands are numbered from 1 in array order. Every post uses the same 200 ms delay, so they
        // run in posting order about 200 ms later.
        for (float gainDb : state.eqGains) {
            owner.setUpdating(true);
            owner.handler.postDelayed(new SetBandGainRunnable(owner, band, gainDb), 200L);
            band++;
        }

        owner.deviceController.device.setBoost(state.boostLevel);
        owner.deviceController.device.setStereoSwap(state.stereoSwap);
        owner.deviceController.device.setHpf(state.hpfFrequency);
        // Mic position and tone are part of the mode number sent above.

        // This runs on the current thread's looper one second later, so this method must run on a
        // looper thread.
        new Handler(Looper.myLooper()).postDelayed(new GainApplyRunnable(owner.gainFragment, state.volume), 1000L);

        // Compressor, limiter, EQ mode and gain are written only when the device lacks auto mode
        // or the preset's mode is 1 (manual).
        if (!DeviceUtils.supportsAutoMode(owner.deviceController.getModelName(), owner.deviceController.getFirmwareVersion())
                || state.sampleRate == 1) {
            AppServices.CompressorMode compressor = state.compressorMode;
            if (compressor == AppServices.CompressorMode.OFF) {
                owner.deviceController.device.setCompressorEnabled(AppServices.Switch2.OFF);
            } else {
                owner.deviceController.device.setCompressorEnabled(AppServices.Switch2.ON);
            }
            owner.deviceController.device.setCompressor(compressor);
            owner.deviceController.device.setLimiter(state.limiter);
            owner.deviceController.device.setEqMode(state.eqMode);
            // Gain is sent only when a gain panel exists.
            if (owner.gainFragment != null) {
                owner.deviceController.device.setGain(state.volume);
            }
        }

        owner.refreshDevice();
    }
}
