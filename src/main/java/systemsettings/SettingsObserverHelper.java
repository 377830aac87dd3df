package systemsettings;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.galrera.motiv.usbaudiolib.AudioDevice;

import app.motiv.callbacks.AudioDeviceManager;

/**
 * Keeps the output volume of the current audio device at the system's media volume. The app drives
 * USB audio itself, so a change of the media volume, which the system stores in its settings,
 * reaches the device only through this observer.
 */
public class SettingsObserverHelper {
    // The app's one observer; MotivActivity replaces it when it is created again
    public static SettingsObserver observer;

    /**
     * Registered for the system settings and in AudioDeviceManager's device change listeners, so a
     * new device gets the current volume too.
     */
    public static class SettingsObserver extends ContentObserver implements AudioDeviceManager.DeviceChangeListener {
        public final Context context;

        public SettingsObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            applyVolume();
        }

        @Override
        public void onDeviceChanged() {
            applyVolume();
        }

        /**
         * Maps the media stream's volume, 0 to its maximum, onto the device's volume range.
         */
        public void applyVolume() {
            AudioDevice device = AudioDeviceManager.INSTANCE.device;
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            if (device == null || audioManager == null) {
                return;
            }
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) {
                return;
            }
            float share = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
            float minVol = device.getMinVol();
            device.setVol(minVol + share * (device.getMaxVol() - minVol));
        }
    }
}
