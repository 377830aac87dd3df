/*
 * Starts recorder preparation through the main tabs controller and refreshes the gain fragments.
 * It then posts a RecordRetryRunnable 250 ms later to confirm that recording actually began.
 * Nothing happens when the host has no controller or its setup is still pending.
 */
package app.recording;

import android.os.Handler;
import android.os.Looper;

import app.main.MainTabsFragment;

/**
 * Kicks off recorder prep and schedules {@link RecordRetryRunnable} after a short delay.
 */
class RecordingStartRunnable implements Runnable {
    private final RecordingFragment host;
    private final int retryCount;

    RecordingStartRunnable(RecordingFragment host, int retryCount) {
        this.host = host;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        RecordingFragment.RecordingControl control = host.controller;
        if (control == null) {
            return;
        }
        if (host.setupPending) {
            return;
        }

        ((MainTabsFragment) control).recordFragment.startRecorderAsync();

        ((MainTabsFragment) control).advSettingsFragment.refreshGainFragments();
        // The retry is posted to the looper of the thread running this task, carrying the same
        // retry count, which RecordRetryRunnable raises by one if it reschedules.
        new Handler(Looper.myLooper()).postDelayed(new RecordRetryRunnable(host, retryCount), 250L);
    }
}
