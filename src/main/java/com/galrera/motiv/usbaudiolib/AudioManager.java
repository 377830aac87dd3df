/*
 * Keeps one process-wide manager that loads the native usbaudio library, starts and stops the
 * native audio manager, and tracks which player and recorder are bound to each audio device.
 * initialize() starts the native side with the SDK level, then probes the built-in output and
 * passes its preferred sample rate, buffer size and supported rates to native code. release()
 * clears the device set and shuts the native side down, so initialize() can run again. Players and
 * recorders report binds and unbinds here, and the two maps keep at most one player and one
 * recorder per device, releasing whichever one is displaced.
 */
package com.galrera.motiv.usbaudiolib;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AudioManager
{
    /**
     * Must be called before initialize(), because probing the built-in output and setting the
     * storage path both dereference the provider's context.
     */
    public static void setContextProvider(final ContextProvider cp)
    {
        instance.contextProvider = cp;
    }

    public static AudioPlayer createAudioPlayer(final AudioDevice boundDevice)
    {
        return new AudioPlayerDelegate(boundDevice);
    }

    public static AudioRecorder createAudioRecorder()
    {
        return new AudioRecorderDelegate();
    }

    public static AudioDevice createNullAudioDevice()
    {
        return new AudioDeviceDelegate();
    }

    public AudioDevice createBuiltInAudioDevice()
    {
        // A native handle of 0 means the built-in device could not be opened, and the caller then
        // gets a delegate wrapping the null device instead of null.
        long handle = AudioManager_open_built_in_audio_device();
        return (handle != 0) ? new AudioDeviceDelegate(new AudioDeviceReal(handle)) : new AudioDeviceDelegate();
    }

    private void closeActiveDevices()
    {
        // Only forgets the devices; it releases no player or recorder bound to them.
        activeDevices.clear();
    }

    private void determineBuiltInAudioCapabilities()
    {
        // getSystemService may return null, in which case both values stay 0 and fall back to the
        // defaults below.
        final android.media.AudioManager audioManager = (android.media.AudioManager) contextProvider.getContext().getSystemService(Context.AUDIO_SERVICE);
        int sr = 0, fpb = 0;
        if (audioManager != null) {
            String sampleRate = audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String framesPerBuffer = audioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            try {
                // An unparsable rate leaves sr at 0, which becomes 48000 below.
                sr = sampleRate == null ? 0 : Integer.parseInt(sampleRate);
            } catch (NumberFormatException ignore) {
            }
            try {
                // The reported buffer size is clamped to 64..256 frames, so 512 becomes 256 and 32
                // becomes 64; an unparsable value leaves 0, which becomes 256.
                fpb = framesPerBuffer == null ? 0 : Math.max(MIN_BUILTIN_BUFF_SIZE, Math.min(MAX_BUILTIN_BUFF_SIZE, Integer.parseInt(framesPerBuffer)));
            } catch (NumberFormatException ignore) {
            }
        }
        // Best shot at defaults
        if (sr == 0)
            sr = DEF_BUILTIN_SAMPLE_RATE;
        if (fpb == 0)
            fpb = MAX_BUILTIN_BUFF_SIZE;
        // Find all supported sample rates
        ArrayList<Integer> srs = new ArrayList<>();
        // Probes multiples of 48000 and 44100 up to 192000; the two series share no value in that
        // range, so the sorted list has no duplicates.
        srs.addAll(AudioManager.findBuiltInSampleRates(DEF_BUILTIN_SAMPLE_RATE));
        srs.addAll(AudioManager.findBuiltInSampleRates(44100));
        Collections.sort(srs);

        srs.toString();
        // Pass defaults and supported sample rates to native code
        AudioManager_set_built_in_audio_device_defaults(sr, fpb, toIntArray(srs));

        // Native code also receives the app's private files directory.
        AudioManager_set_storage_path(contextProvider.getContext().getFilesDir().getAbsolutePath());
    }

    private static ArrayList<Integer> findBuiltInSampleRates(final int baseSr)
    {
        ArrayList<Integer> sampleRates = new ArrayList<>();
        // For base 48000 this tries 48000, 96000, 144000 and 192000, then stops because 240000
        // exceeds the cap.
        for (int mult = 1; mult * baseSr <= MAX_BUILTIN_SAMPLE_RATE; mult++) {
            final int s = baseSr * mult;
            // AudioTrack.getMinBufferSize returns a negative error code for a rate it cannot play,
            // which makes the result negative and drops the rate.
            if (AudioManager.sampleRateLatency(s) > 0)
                sampleRates.add(s);
        }
        return sampleRates;
    }

    public static AudioManager getInstance()
    {
        return instance;
    }

    public static void initialize()
    {
        // Initialize calls are ignored until release() is called.
        if (!isUsbAudioInitialized) {
            // The native manager is started before the probe, because the probe passes its results
            // into it.
            getInstance().AudioManager_init_audio_manager(Build.VERSION.SDK_INT);
            getInstance().determineBuiltInAudioCapabilities();
            isUsbAudioInitialized = true;
        }
    }

    public static boolean isAudioDevice(UsbDevice usbDevice)
    {
        // Returns true as soon as any interface has the USB audio class with subclass 2, the
        // streaming subclass of the USB audio specification; a device with only control audio
        // interfaces yields false.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface ui = usbDevice.getInterface(i);
            if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                if (ui.getInterfaceSubclass() == USB_AUDIO_SUBCLASS_STREAMING)
                    return true;
        }
        return false;
    }

    public static synchronized void loadLibrary()
    {
        // Synchronized and guarded by the flag so the library loads once, even though several
        // classes' static initializers call this.
        if (!libraryLoaded) {
            libraryLoaded = true;
            System.loadLibrary("usbaudio");
        }
    }

    public static void release()
    {
        // Does nothing unless initialize() ran; after it finishes, initialize() will start the
        // native side again.
        if (!isUsbAudioInitialized)
            return;

        getInstance().closeActiveDevices();
        getInstance().AudioManager_term_audio_manager();
        isUsbAudioInitialized = false;
    }

    private static double sampleRateLatency(final int sampleRate)
    {
        // The minimum stereo float buffer in bytes, halved, then divided by the rate;
        // findBuiltInSampleRates uses only whether it is positive.
        return AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT) / 2. / sampleRate;
    }

    private static int[] toIntArray(ArrayList<Integer> list)
    {
        int[] ret = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
            ret[i] = list.get(i);
        return ret;
    }

    private native void AudioManager_init_audio_manager(int api);

    private native long AudioManager_open_built_in_audio_device();

    private native void AudioManager_reset_audio_manager();

    private native void AudioManager_set_built_in_audio_device_defaults(int sampleRate, int bufferSize, int[] sampleRates);

    private native void AudioManager_set_storage_path(String path);

    private native void AudioManager_term_audio_manager();

    public void addAudioDevice(AudioDevice audioDevice)
    {
        activeDevices.add(audioDevice);
    }

    public ContextProvider getContextProvider()
    {
        return contextProvider;
    }

    public void onAudioPlayerBound(AudioDevice device, AudioPlayer player)
    {
        // put returns the player previously bound to this device, and that player is released so
        // one device never drives two players; a null device is a valid HashMap key, as
        // AudioPlayerDelegate passes when constructed without one.
        AudioPlayer currPlayer = devicePlayerMap.put(device, player);
        if (currPlayer != null)  // reusing a device
            currPlayer.release();
    }

    public void onAudioPlayerUnbound(AudioDevice device, AudioPlayer player)
    {
        // Compares by reference, so a player that was already displaced cannot remove or release
        // its successor; the matching player is released as it is unbound.
        if (devicePlayerMap.get(device) != player)
            return;

        devicePlayerMap.remove(device);
        player.release();
    }

    public void onAudioRecorderBound(AudioDevice device, AudioRecorder recorder)
    {
        AudioRecorder currRecorder = deviceRecorderMap.put(device, recorder);
        if (currRecorder != null)  // reusing a device
            currRecorder.release();
    }

    public void onAudioRecorderUnbound(AudioDevice device, AudioRecorder recorder)
    {
        if (deviceRecorderMap.get(device) != recorder)
            return;

        deviceRecorderMap.remove(device);
        recorder.release();
    }

    public void removeAudioDevice(AudioDevice audioDevice)
    {
        // Drops the device's bindings without releasing its player or recorder; stopAllTransfers
        // does the releasing.
        activeDevices.remove(audioDevice);
        devicePlayerMap.remove(audioDevice);
        deviceRecorderMap.remove(audioDevice);
    }

    public void stopAllTransfers(AudioDevice audioDevice)
    {
        // Releases the device's player and recorder but leaves them in the maps.
        AudioPlayer player = devicePlayerMap.get(audioDevice);
        if (player != null)
            player.release();

        AudioRecorder recorder = deviceRecorderMap.get(audioDevice);
        if (recorder != null)
            recorder.release();
    }

    /**
     * Devices registered through addAudioDevice, cleared by release().
     */
    private Set<AudioDevice> activeDevices = new HashSet<>();
    private ContextProvider contextProvider;
    private Map<AudioDevice, AudioPlayer> devicePlayerMap = new HashMap<>();
    private Map<AudioDevice, AudioRecorder> deviceRecorderMap = new HashMap<>();

    static {
        // Runs before instance is created below, because static initializers run in textual order.
        loadLibrary();
    }

    private static AudioManager instance = new AudioManager();
    /**
     * Has no initializer, so the true value set by the static block above is not overwritten when
     * this declaration is reached; adding = false would reset it.
     */
    private static boolean libraryLoaded;
    private static final int DEF_BUILTIN_SAMPLE_RATE = 48000;
    private static final int MAX_BUILTIN_BUFF_SIZE = 256;
    private static final int MIN_BUILTIN_BUFF_SIZE = 64;
    private static final int MAX_BUILTIN_SAMPLE_RATE = 192000;
    private static final String TAG = "AudioManager";
    private static final int USB_AUDIO_SUBCLASS_STREAMING = 2;
    /**
     * Volatile so the flag written by initialize() and release() is seen across threads.
     */
    private static volatile boolean isUsbAudioInitialized = false;
}
