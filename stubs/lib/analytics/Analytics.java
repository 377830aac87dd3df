package analytics;

import android.content.Context;

/**
 * Stands in for the analytics service that receives the device settings events (mode, monitor
 * mix, switches, high-pass filter, preview mode). The service is not part of this build, so the
 * events go nowhere.
 */
public class Analytics {
    public static final Analytics instance = new Analytics();

    public static void setPreviewMode(Context context, boolean preview) {
    }

    public void logMonitorMix(int level) {
    }

    public void logMeteringChanged(boolean on) {
    }

    public void logDimmingChanged(boolean on) {
    }

    public void logLimiterChanged(boolean on) {
    }

    public void logStereoSwapChanged(boolean on) {
    }

    public void logHpfChanged(String frequency) {
    }

    public void logModeSpeech() {
    }

    public void logModeSinging() {
    }

    public void logModeAcoustic() {
    }

    public void logModeBand() {
    }

    public void logModeFlat() {
    }

    public void logPresetModeChanged(String modelName, String modeName) {
    }
}
