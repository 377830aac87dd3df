/*
 * Process-wide holder, through INSTANCE, of the current audio input device and its saved settings.
 * init runs once and sets up the audio manager, the preferences and a placeholder device.
 * restoreDevice swaps in a freshly created device and reapplies the saved gain, encoding and
 * sample rate. releaseDevice releases the audio manager and clears initialized, so init can run
 * again. init and restoreDevice both end by notifying the registered DeviceChangeListeners.
 */
package app.motiv.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;

import audio.wrapper.AudioPlayerWrapper;
import audio.wrapper.AudioServiceHolder;
import audio.wrapper.AudioDeviceWrapper;
import com.galrera.motiv.audioservice.proxy.ServiceAudioPlayer;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioManager;
import com.galrera.motiv.usbaudiolib.AudioPlayer;
import prefs.PreferenceHelper;

import java.util.LinkedList;
import java.util.List;

public class AudioDeviceManager {
    public static final AudioDeviceManager INSTANCE = new AudioDeviceManager();
    public long lastRefreshTime;
    public SharedPreferences prefs;
    public AudioDevice device = null;
    public AudioDevice activeDevice = null;
    public UsbDevice usbDevice = null;
    public AudioDevice.GainListener gainListener = null;
    public boolean initialized = false;
    public final List<DeviceChangeListener> deviceChangeListeners = new LinkedList<>();

    /**
     * Returns null when no audio service is running. Otherwise it wraps a native player in a
     * service-backed player that uses the service's stop callback.
     */
    public static AudioPlayer createAudioPlayer(AudioDevice device) {
        AudioPlayerWrapper audioPlayerWrapper = null;
        if (AudioServiceHolder.audioService != null) {
            AudioPlayer player = AudioManager.createAudioPlayer(device);
            audioPlayerWrapper = new AudioPlayerWrapper(new ServiceAudioPlayer(AudioServiceHolder.audioService.getApplicationContext(), player, AudioServiceHolder.audioService.stopCallback));
        }
        return audioPlayerWrapper;
    }

    public interface DeviceChangeListener {
        void onDeviceChanged();
    }

    public void restoreDevice() {
        if (!this.initialized) {
            return;
        }
        // Nothing happens before init. The USB reference is dropped, and device and activeDevice
        // both point at one newly created device.
        this.usbDevice = null;
        this.activeDevice = AudioServiceHolder.instance.createAudioDevice();
        this.device = this.activeDevice;
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            // A pending built-in gain is applied once and then cleared.
            float tempGain = sharedPreferences.getFloat("builtinGainValue", -1.0f);
            // -1 is the marker for nothing pending. A stored 0.5, for example, is set on the
            // device before restoreGain runs.
            if (tempGain != -1.0f) {
                this.device.setGain(tempGain);
                this.prefs.edit().putFloat("builtinGainValue", -1.0f).apply();
            }
        }
        restoreGain(this.device);
        AudioDevice audioDevice2 = this.device;
        if (audioDevice2 != null) {
            audioDevice2.setGainListener(this.gainListener);
        }
        notifyDeviceListeners();
    }

    public void releaseDevice() {
        if (!this.initialized) {
            return;
        }
        // Without an audio service, device becomes null. activeDevice is left as it was.
        this.device = AudioServiceHolder.audioService != null ? new AudioDeviceWrapper(AudioManager.createNullAudioDevice()) : null;
        if (AudioServiceHolder.audioService != null) {
            AudioManager.release();
        }
        this.initialized = false;
    }

    /**
     * Builds the key for per-device settings. For example, vendor 1234 and product 5 give
     * "1234-5", and a null device gives null.
     */
    public final String deviceKey(AudioDevice device) {
        if (device == null) {
            return null;
        }
        return device.getVendId() + "-" + device.getProdId();
    }

    public void init(Context context) {
        if (this.initialized) {
            return;
        }
        // AudioServiceHolder.instance must already exist when there is no audio service, since the
        // next line uses it.
        if (AudioServiceHolder.audioService != null) {
            AudioManager.initialize();
            AudioServiceHolder.instance = new AudioServiceHolder();
        }
        this.activeDevice = AudioServiceHolder.instance.createAudioDevice();
        this.prefs = PreferenceHelper.getDefaultPreferences(context);
        this.device = AudioServiceHolder.audioService != null ? new AudioDeviceWrapper(AudioManager.createNullAudioDevice()) : null;
        // Listeners are notified while initialized is still false.
        notifyDeviceListeners();
        this.initialized = true;
    }

    public final void notifyDeviceListeners() {
        // Listeners run while the list's lock is held. One that adds or removes listeners inside
        // onDeviceChanged gets a ConcurrentModificationException from the iterator.
        synchronized (this.deviceChangeListeners) {
            for (DeviceChangeListener listener : this.deviceChangeListeners) {
                listener.onDeviceChanged();
            }
        }
    }

    public final void restoreGain(AudioDevice new_device) {
        // Stored per device as "<encoding>/<sampleRate>".
        String key = this.prefs.getString(deviceKey(new_device), null);
        if (key != null) {
            String[] parts = key.split("/");
            int encoding = Integer.parseInt(parts[0]);
            int rate = Integer.parseInt(parts[1]);
            AudioDevice audioDevice = this.device;
            if (audioDevice != null) {
                audioDevice.setInputEncoding(encoding);
                this.device.setSampleRate(rate);
            }
        }
    }
}
