package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics service that receives the device settings events (mode, monitor
 * mix, switches, high-pass filter, preview mode). The service is not part of this build, so each
 * event goes to the log instead, one line under the tag "Analytics": the event and its value.
 */
public class Analytics {
    public static final Analytics instance = new Analytics();

    private static void log(String event, Object value) {
        Log.i("Analytics", event + " " + value);
    }

    public static void setPreviewMode(Context context, boolean preview) {
        log("preview_mode", preview);
    }

    public void logMonitorMix(int level) {
        log("monitor_mix", level);
    }

    public void logMeteringChanged(boolean on) {
        log("metering", on);
    }

    public void logDimmingChanged(boolean on) {
        log("dimming", on);
    }

    public void logLimiterChanged(boolean on) {
        log("limiter", on);
    }

    public void logStereoSwapChanged(boolean on) {
        log("stereo_swap", on);
    }

    public void logHpfChanged(String frequency) {
        log("hpf", frequency);
    }

    public void logModeSpeech() {
        log("mode", "speech");
    }

    public void logModeSinging() {
        log("mode", "singing");
    }

    public void logModeAcoustic() {
        log("mode", "acoustic");
    }

    public void logModeBand() {
        log("mode", "band");
    }

    public void logModeFlat() {
        log("mode", "flat");
    }

    public void logPresetModeChanged(String modelName, String modeName) {
        log("preset_mode", modelName + " " + modeName);
    }
}
