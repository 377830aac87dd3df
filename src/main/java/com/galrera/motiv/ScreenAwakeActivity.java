package com.galrera.motiv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import base.HostActivity;
import app.core.MediaStoreUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * All state is static and shared by every instance. Flags set by one activity are cleared by
 * whichever instance next finds the conditions false.
 */
public abstract class ScreenAwakeActivity extends HostActivity {
    public static boolean keepAwakeEnabled = false;
    public static boolean recording = false;
    public static boolean monitoring = false;
    public static boolean screenFlagEnabled = false;
    public static Set<ScreenAwakeActivity> awakeActivities = new HashSet<>();
    public MotivApplication app;
    public KeepAwakeCallbacks callbacks;

    public interface KeepAwakeCallbacks {
    }

    public final void updateKeepScreenOn() {
        if (keepAwakeEnabled && (recording || monitoring)) {
            if (getWindow() != null) {
                getWindow().addFlags(128);
                awakeActivities.add(this);
            }
        } else {
            // Iterates a copy, so removing entries inside the loop is allowed. Entries whose
            // window is null stay in the set.
            for (Object activity : awakeActivities.toArray()) {
                Activity s = (ScreenAwakeActivity) activity;
                if (s.getWindow() != null) {
                    s.getWindow().clearFlags(128);
                    awakeActivities.remove(s);
                }
            }
        }
    }

    /**
     * Turning off clears keepAwakeEnabled, so the flags are removed even while recording is true.
     */
    public void setKeepAwake(boolean on) {
        monitoring = on;
        keepAwakeEnabled = on;
        updateKeepScreenOn();
        updateKeepScreenOn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep their window flags on rotation.
        if (!MediaStoreUtils.isTablet(this)) {
            if (newConfig.orientation == 2) {
                getWindow().setFlags(1024, 1024);
            } else if (newConfig.orientation == 1) {
                // setFlags changes only the bits in the mask: 2048 & 1024 = 0, so this clears bit
                // 1024 and leaves 2048 as it was.
                getWindow().setFlags(2048, 1024);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (MotivApplication) getApplication();
        setVolumeControlStream(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the shared state, so an activity resumed during recording or monitoring gets
        // the flag.
        updateKeepScreenOn();
    }

    @Override
    public void onDestroy() {
        awakeActivities.remove(this);
        super.onDestroy();
    }
}
