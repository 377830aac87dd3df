/*
 * Tears down a USB audio connection on a UsbController and falls back to the built-in device. It
 * tells the controller's listener to stop and release, closes the open audio device and restores
 * the built-in device in AudioDeviceManager. It then resets the controller's handle, name and USB
 * device, replays the disconnect and connect callbacks, and reports the connection as down.
 */
package app.motiv.callbacks;

import android.content.Intent;
import android.content.res.Resources;

import analytics.consent.AnalyticsManager;
import app.core.MediaStoreUtils;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.UsbController;

public final class ActivityCleanupTask implements Runnable {
    /**
     * Cast to UsbController in run, so any other object fails there with ClassCastException.
     */
    public final Object target;

    @Override
    public final void run() {
        UsbController controller = (UsbController) this.target;
        try {
            if (controller.listener != null) {
                controller.listener.onStopped();
                controller.listener.onReleased();
            }
            if (AudioDeviceManager.INSTANCE.initialized) {
                try {
                    AudioDeviceManager.INSTANCE.device.close();
                } catch (Exception e3) {
                    // A close failure is only reported, so the restore below still runs.
                    AnalyticsManager.tracker.trackError(e3.getMessage());
                }
            }
            AudioDeviceManager.INSTANCE.restoreDevice();
            if (controller.advancedParamsListener != null) {
                // The listener must be a MotivActivity. The broadcast comes after restoreDevice,
                // so it goes out once the device switch is done.
                MotivActivity activity = (MotivActivity) controller.advancedParamsListener;
                activity.sendBroadcast(new Intent("android.intent.action.FRAGMENT_STATE_CHANGED"));
            }
            controller.deviceHandle.reset();
            controller.setDeviceName(MediaStoreUtils.getBuiltInDeviceName(controller.context.getResources()));
            controller.usbDevice = null;
            if (controller.listener != null) {
                controller.listener.onError();
                controller.listener.onDisconnected();
            }
            if (controller.listener != null) {
                controller.listener.onConnected();
                controller.listener.onReady();
            }
            if (controller.connectionListener != null) {
                controller.connectionListener.onConnectionChanged(false, false);
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource abandons the remaining cleanup steps.
        }
    }

    /**
     * The int argument is not stored.
     */
    public ActivityCleanupTask(Object obj, int i) {
        this.target = obj;
    }
}
