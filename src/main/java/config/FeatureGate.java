package config;

import android.os.Build;

/**
 * Whether the analytics agent runs on this device: it needs Android 4.1 (API 16) or later.
 */
public final class FeatureGate {
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
