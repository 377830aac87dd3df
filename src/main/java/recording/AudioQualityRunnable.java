package recording;

import app.recording.RecordingFragment;

/**
 * Shows a new device on the record tab: its name on the gain control and its quality options,
 * which initRecordingUi fills from the open device.
 */
public class AudioQualityRunnable implements Runnable {
    public final RecordingFragment fragment;
    public final String deviceName;

    public AudioQualityRunnable(RecordingFragment fragment, String deviceName) {
        this.fragment = fragment;
        this.deviceName = deviceName;
    }

    @Override
    public void run() {
        if (this.fragment.gainFragment != null) {
            this.fragment.gainFragment.refreshDeviceName(this.deviceName);
        }
        this.fragment.initRecordingUi();
    }
}
