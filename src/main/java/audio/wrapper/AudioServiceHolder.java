/*
 * Keeps the bound audio proxy service in static state. When the binding succeeds, it drives the
 * host activity's startup: device manager init, recorder creation once recording permission is
 * held, playback restart on the recordings tab, and reopening a closed device. Disconnection
 * clears the service and resets the activity's audio state. isUsbAudioDevice and createAudioDevice
 * answer only while audioService is non-null, so they depend on serviceConnection having connected
 * first.
 */
package audio.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import com.galrera.motiv.usbaudiolib.AudioManager;

import androidx.core.content.ContextCompat;
import app.motiv.callbacks.AudioDeviceManager;
import app.audio2.ConversionFailedLayoutListener;
import app.main.MainTabsFragment;
import app.recording.RecordingSessionFragment;
import app.audio2.RecordingFragment;

/**
 * Holds the connection to the audio proxy service and creates audio devices while it is bound.
 */

public class AudioServiceHolder {
    /**
     * Has no members; the connection callbacks cast it to MotivActivity, so any other
     * implementation fails with ClassCastException.
     */
    public interface ActivityHandle {
    }

    /** Activity that is updated when the service connects or disconnects. */
    public static ActivityHandle activityHandle;

    public static AudioServiceHolder instance;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null means not bound.
     */
    public static MotivAudioProxyService audioService;

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName,
                                          IBinder iBinder) {
            audioService = ((MotivAudioProxyService.LocalBinder) iBinder)
                    .getService();

            if(activityHandle != null) {
                MotivActivity hostActivity = (MotivActivity) activityHandle;
                // The device manager is initialised before the device name label and the fragments
                // are touched below.
                AudioDeviceManager.INSTANCE.init(hostActivity);
                hostActivity.isStarted = true;
                hostActivity.onDeviceNameChanged(hostActivity.getMicLabel());
                MainTabsFragment mainTabs = hostActivity.recordFragment;

                RecordingSessionFragment recordSession = mainTabs.recordFragment;
                if(recordSession.recorder == null) {
                    Context ctx = recordSession.appContext;
                    // Only set up the recorder once the audio permission is granted
                    if(ContextCompat.checkSelfPermission(ctx, "android.permission.RECORD_AUDIO") == 0) {
                        recordSession.initRecorder();
                    }
                }
                RecordingFragment myRecordings = mainTabs.myRecordingsFragment;
                // Set on every connection, whether or not playback is restarted below.
                myRecordings.resumePlayback = true;
                // host must be a MainTabsFragment. Playback restarts only on that tab and only
                // when nothing is playing or paused.
                if (((MainTabsFragment) myRecordings.host).isMyRecordingsTab() && !myRecordings.isPlayingOrPaused()) {
                    myRecordings.initPlayer();
                    myRecordings.startPlayingCurrent();
                }
                View slidingRoot = myRecordings.slidingLayout;
                slidingRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ConversionFailedLayoutListener(myRecordings));

                if(hostActivity.isStarted) {
                    // Reopen a device that was closed while the service was unbound
                    if (AudioDeviceManager.INSTANCE.device != null
                            && !AudioDeviceManager.INSTANCE.device.isOpen()) {
                        AudioDeviceManager.INSTANCE.init(hostActivity);
                        // A fresh init precedes restoreDevice, and setupAudio runs only after the
                        // device is restored.
                        AudioDeviceManager.INSTANCE.restoreDevice();
                        hostActivity.setupAudio();
                    }
                    hostActivity.recordFragment.updateTabContent();
                }
                // Runs after all tab and device setup, on every connection that has an activity
                // handle.
                hostActivity.onResumeChecks();
            }
        }

        @Override public void onServiceDisconnected(ComponentName componentName) {
            // Cleared first, so isUsbAudioDevice and createAudioDevice already report false and
            // null while the activity resets.
            audioService = null;
            if(activityHandle != null) {
                ((MotivActivity) activityHandle).resetAudioState();
            }
            Log.i("WrapperAudioManager", "onServiceDisconnected() called.");
        }
    };

    public static boolean isUsbAudioDevice(UsbDevice device) {
        if(audioService != null) {
            // Without a bound service every device is reported as non-audio; for example, a USB
            // audio interface checked before binding yields false.
            return AudioManager.isAudioDevice(device);
        }
        return false;
    }

    /**
     * Instance method over static state; returns null while unbound, otherwise a new wrapper
     * around a freshly created built-in device on each call.
     */
    public AudioDevice createAudioDevice() {
        if(audioService != null) {
            return new AudioDeviceWrapper(AudioManager.getInstance().createBuiltInAudioDevice());
        }
        return null;
    }
}
