/*
 * Checks the shared audio device after a delay. Unless a device exists and is already recording,
 * it logs a retry and asks the host to schedule the record UI again with the retry count increased
 * by one.
 */
package app.recording;

import android.util.Log;

import app.motiv.callbacks.AudioDeviceManager;

/**
 * Re-schedules the record UI if {@code AudioDeviceManager} still reports that recording is not active.
 */
class RecordRetryRunnable implements Runnable {
    private final RecordingFragment host;
    private final int retryCount;

    RecordRetryRunnable(RecordingFragment host, int retryCount) {
        this.host = host;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        // A recording device means the start worked, so returning here ends the retry chain.
        if (AudioDeviceManager.INSTANCE.device != null
                && AudioDeviceManager.INSTANCE.device.isRecording()) {
            return;
        }
        Log.i("RecordingFragment", "Could not start record interface. Retrying...");
        host.scheduleRecordUi(retryCount + 1);
    }
}
