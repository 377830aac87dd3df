package app.motiv.callbacks;

import com.galrera.motiv.DeviceFragment;

public class ViewBlinkTask implements Runnable {
    public final DeviceFragment activity;

    public ViewBlinkTask(DeviceFragment activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 0 is VISIBLE and 4 is INVISIBLE. Each run flips the icon while keeping its layout space.
        if (this.activity.recordingProgressIcon.getVisibility() == 0) {
            this.activity.recordingProgressIcon.setVisibility(4);
        } else {
            this.activity.recordingProgressIcon.setVisibility(0);
        }
    }
}
