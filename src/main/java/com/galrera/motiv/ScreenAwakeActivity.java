/*
 * Base activity that keeps the screen on while keepAwakeEnabled is set and recording or monitoring
 * is active. The flags and awakeActivities are static, so every subclass instance shares one
 * state. updateKeepScreenOn either sets FLAG_KEEP_SCREEN_ON on this window and records the
 * activity, or clears the flag from every recorded activity. It runs on each onResume and from
 * setKeepAwake, and onDestroy drops the activity from the set. On non-tablets, landscape
 * orientation also switches the window to full screen.
 */
package com.galrera.motiv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import base.HostActivity;
import app.core.MediaStoreUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class ScreenAwakeActivity extends HostActivity {
    public static boolean keepAwakeEnabled = false;
    public static boolean recording = false;
    public static boolean monitoring = false;
    public static boolean screenFlagEnabled = false;
    /**
     * Holds every activity whose window currently has the keep-screen-on flag, so turning the
     * feature off can reach windows that are not in front.
     */
    public static Set<ScreenAwakeActivity> awakeActivities = new HashSet<>();
    public MotivApplication app;
    public KeepAwakeCallbacks callbacks;

    public interface KeepAwakeCallbacks {
    }

    public final void updateKeepScreenOn() {
        // For example, with keepAwakeEnabled true, recording false and monitoring true, this
        // window gets the flag; if keepAwakeEnabled is false, the flag is cleared whatever the
        // other two hold.
        if (keepAwakeEnabled && (recording || monitoring)) {
            if (getWindow() != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                awakeActivities.add(this);
            }
        } else {
            // The loop walks an array copy because it removes entries from the set as it goes; an
            // activity whose window is null stays in the set.
            for (Object activity : awakeActivities.toArray()) {
                Activity s = (ScreenAwakeActivity) activity;
                if (s.getWindow() != null) {
                    s.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    awakeActivities.remove(s);
                }
            }
        }
    }

    public void setKeepAwake(boolean on) {
        // Both monitoring and keepAwakeEnabled take the same value, while recording keeps whatever
        // value it held before.
        monitoring = on;
        keepAwakeEnabled = on;
        updateKeepScreenOn();
        updateKeepScreenOn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep their window flags on rotation; only other devices toggle full screen.
        if (!MediaStoreUtils.isTablet(this)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // setFlags changes only the bits in the mask, so this clears FLAG_FULLSCREEN and
                // leaves FLAG_FORCE_NOT_FULLSCREEN as it was.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (MotivApplication) getApplication();
        // The hardware volume keys control audio stream 3 while this activity is in front.
        setVolumeControlStream(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateKeepScreenOn();
    }

    @Override
    public void onDestroy() {
        awakeActivities.remove(this);
        super.onDestroy();
    }
}
