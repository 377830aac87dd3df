/*
 * Base activity that connects to MediaControlService through a MediaBrowserCompat, tracks playback
 * state, holds audio focus and watches USB audio devices. onCreate starts the browser connection,
 * onConnected builds a MediaControllerCompat whose callback updates playbackState, and onDestroy
 * disconnects. registerUsbReceiver puts a UsbDeviceMonitor in app.settings with usbCallback as its
 * attach listener, and unregisterUsbReceiver tears it down; a second registration while
 * app.settings is set does nothing. requestAudioFocus and releaseAudioFocus share
 * app.audioFocusRequest, app.audioRouted and app.usbConnected with AudioFocusListener.
 */
package app.motiv.callbacks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.MediaControlService;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;
import com.galrera.motiv.ScreenAwakeActivity;
import com.galrera.motiv.UsbController;

import app.core.MediaStoreUtils;
import checks.CollectionChecks;
import app.firmware.UpdateCallbacks;
import audio.wrapper.AudioServiceHolder;

import java.util.HashMap;

/**
 * The parent activity class that manages the media browser, audio focus and USB device handling.
 */
public abstract class MediaPlaybackBase extends ScreenAwakeActivity  {
    /**
     * Holds the System.currentTimeMillis() value of the latest configuration change.
     */
    public long lastConfigChangeTime;

    /**
     * 1 after a PLAYING state and 0 after a PAUSED state; it starts at 0.
     */
    public int playbackState = 0;

    public MediaBrowserCompat mediaBrowser;

    public MediaControllerCompat mediaController;

    public UpdateCallbacks firmwareManager;

    /**
     * Bound to the looper of the thread that constructs the activity; playSilentSound posts its
     * cleanup here.
     */
    public Handler handler = new Handler(Looper.myLooper());

    public MediaBrowserCompat.ConnectionCallback mediaBrowserCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {

                    try {
                        // The controller needs the session token, which the browser has only after
                        // it connects.
                        mediaController =
                                new MediaControllerCompat(MediaPlaybackBase.this, mediaBrowser.getSessionToken());
                        mediaController.registerCallback(mediaControllerCallback);
                        MediaControllerCompat.setMediaController(MediaPlaybackBase.this, mediaController);
                    } catch (RemoteException e) {
                        // Failed to set media controller.
                    }
                }

                @Override
                public void onConnectionFailed() {}

                @Override
                public void onConnectionSuspended() {}
            };

    public MediaControllerCompat.Callback mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) {
                    // A null state is ignored and playbackState keeps its value.
                    if (playbackStateCompat == null) {
                        return;
                    }
                    int status = playbackStateCompat.getState();
                    // Any state other than PLAYING or PAUSED, such as buffering or stopped, falls
                    // through the switch and leaves playbackState unchanged.
                    switch (status) {
                        case PlaybackStateCompat.STATE_PLAYING:
                            playbackState = 1;
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                            playbackState = 0;
                            break;
                    }
                }
            };

    /**
     * Chooses the USB audio device to use and reconnects to it. A supported device passed in by
     * the monitor is taken directly, with hasDeviceAttached set to false. Otherwise the first
     * supported device in UsbManager's list is taken, with hasDeviceAttached true. If there is
     * none, only the built-in device name is set.
     */
    public UsbDeviceMonitor.AttachListener usbCallback =
            attachedDevice -> {
                UsbController controller = app.controller;

                // Use the attached device if it is supported, else look for one already connected.
                if (attachedDevice != null && AudioServiceHolder.isUsbAudioDevice(attachedDevice)) {
                    controller.usbDevice = attachedDevice;
                    controller.hasDeviceAttached = false;
                } else {
                    controller.usbDevice = null;
                    // usbDevice is cleared first, so it stays null when the scan finds no USB
                    // audio device.
                    for (UsbDevice device : controller.usbManager.getDeviceList().values()) {
                        if (AudioServiceHolder.isUsbAudioDevice(device)) {
                            controller.usbDevice = device;
                            controller.hasDeviceAttached = true;
                            break;
                        }
                    }
                }

                // Before connecting, the listener is told onStopped and onReleased; afterwards
                // onError, onDisconnected and onReady, in that order. The result of
                // connectUsb(true) is kept in controller.playing.
                if (controller.usbDevice != null) {
                    if (controller.listener != null) {
                        controller.listener.onStopped();
                        controller.listener.onReleased();
                    }
                    controller.playing = controller.connectUsb(true);
                    if (controller.listener != null) {
                        controller.listener.onError();
                        controller.listener.onDisconnected();
                        controller.listener.onReady();
                    }

                    if (controller.playing) {
                        // productName is null unless CollectionChecks reports the vendor and
                        // product IDs as supported.
                        final UsbDevice device = controller.usbDevice;
                        // Save the latest supported device name.
                        final String productName = (device != null)
                                && CollectionChecks.isSupportedDevice(device.getVendorId(),
                                        device.getProductId())
                                ? device.getProductName()
                                : null;
                        if (productName != null && productName.length() > 0) {
                            // If none, retain the previous device name.
                            MediaStoreUtils.storeValue(controller.context, "latest_device_name",
                                    productName);
                        }
                        // advancedParamsListener must be a MotivActivity for this cast, and the
                        // broadcast is sent from it.
                        if (controller.advancedParamsListener != null) {
                            // Update UI.
                            ((MotivActivity) controller.advancedParamsListener)
                                    .sendBroadcast(new Intent(
                                            "android.intent.action.FRAGMENT_STATE_CHANGED"));
                        }
                        // The connection change is reported only for a device that came from the
                        // attach broadcast, since hasDeviceAttached is false only in that case; a
                        // device found by the list scan is not reported.
                        if (controller.connectionListener != null && !controller.hasDeviceAttached) {
                            // Update UI.
                            controller.connectionListener.onConnectionChanged(true,
                                    (device != null)
                                            && CollectionChecks.isSupportedDevice(
                                                    device.getVendorId(), device.getProductId()));
                        }
                    }
                } else {
                    // With no USB audio device, the name falls back to the built-in device name
                    // from resources.
                    controller.setDeviceName(
                            MediaStoreUtils.getBuiltInDeviceName(
                                    controller.context.getResources()));
                }
            };

    /**
     * Handed to the AudioFocusRequest built in requestAudioFocus, so focus changes reach
     * AudioFocusListener with this activity as its playback.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener
            = new AudioFocusListener(this);

    /**
     * Unregister the broadcast intent receiver and any related references.
     */
    public void unregisterUsbReceiver() {
        // With no monitor registered the method returns without effect, so a repeated call is
        // harmless.
        UsbDeviceMonitor settings = app.settings;
        if (settings != null) {
            // Unregister the broadcast receiver.
            settings.context.unregisterReceiver(settings.receiver);
            // Clearing the listener and context drops the monitor's references to this activity;
            // app.settings becomes null so that registerUsbReceiver can create a new monitor.
            settings.attachListener = null;
            settings.context = null;
            app.settings = null;
        }
    }

    /**
     * Register a broadcast intent receiver for the USB attached intent.
     */
    public void registerUsbReceiver() {
        // A monitor already in app.settings is kept, so calling this twice does not register a
        // second receiver.
        if (app.settings == null) {
            app.settings = new UsbDeviceMonitor();
            UsbDeviceMonitor settings = app.settings;

            settings.attachListener = usbCallback;
            settings.context = this;

            // Register for USB-related broadcasts.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Besides attach and detach, the monitor also receives the app's own USB permission
            // action.
            intentFilter.addAction("com.galrera.motiv.ACTION_USB_PERMISSION");
            settings.context.registerReceiver(settings.receiver, intentFilter);

            // If a supported USB Audio device is already attached the system may not broadcast a
            // USB_DEVICE_ATTACHED notification.
            final UsbManager usbManager =
                    (UsbManager) settings.context.getSystemService(Context.USB_SERVICE);
            // Without a UsbManager the scan is skipped, but the receiver stays registered.
            if (usbManager == null) {
                Log.e("UsbConnectionReceiver", "Cannot get UsbManager");
                return;
            }
            final HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            // The first USB audio device found is sent to the receiver inside a synthetic
            // ACTION_USB_DEVICE_ATTACHED intent that carries it in EXTRA_DEVICE, so a device
            // plugged in before startup goes through the same path as a new attach.
            for (UsbDevice device : deviceMap.values()) {
                if (AudioServiceHolder.isUsbAudioDevice(device)) {
                    final Intent attachmentIntent =
                            new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    attachmentIntent.putExtra(UsbManager.EXTRA_DEVICE, device);
                    settings.receiver.onReceive(settings.context, attachmentIntent);
                    break;  // One was found and handled.
                }
            }
        }
    }

    /**
     * Requests audio focus with an AudioFocusRequest, showing a snackbar if it is not granted.
     */
    public int requestAudioFocus() {
        // The request is built once and stored on app, so later requests and releaseAudioFocus use
        // the same AudioFocusRequest object, which abandonAudioFocusRequest requires.
        if (app.audioFocusRequest == null) {
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Accepting delayed gain lets the system answer AUDIOFOCUS_REQUEST_DELAYED and grant
            // focus later through audioFocusListener.
            app.audioFocusRequest =
                    new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttrs)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                audioFocusListener)
                            .build();
        }
        int result = app.audioManager.requestAudioFocus(
                app.audioFocusRequest);

        // audioRouted is set only on an immediate grant; a delayed or failed result leaves it
        // unchanged and shows the snackbar. The raw result is returned to the caller in every
        // case.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            app.audioRouted = true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            showCannotPlaySnackbar();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            showCannotPlaySnackbar();
        }
        return result;
    }

    /**
     * Abandon audio focus if not usbConnected.
     */
    public void releaseAudioFocus() {
        // Focus is abandoned only if it was granted, a request exists and usbConnected is false;
        // clearing audioRouted afterwards makes a second call do nothing.
        if (app.audioRouted
                && app.audioFocusRequest != null
                && !app.usbConnected) {
            app.audioManager.abandonAudioFocusRequest(app.audioFocusRequest);
            app.audioRouted = false;
        }
    }

    /**
     * Show snackbar if audio focus cannot be acquired.
     */
    public void showCannotPlaySnackbar() {
        // Both colours come from resources: the background goes on the snackbar root and the text
        // colour on its text view, and it shows for LENGTH_SHORT over the content view.
        final int color = getColor(R.color.color_audio_transient_loss_snackbar_text);
        final Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                getString(R.string.txt_can_not_play_record),
                Snackbar.LENGTH_SHORT);
        final View parent = snackbar.getView();
        parent.setBackgroundColor(getColor(
                R.color.color_audio_transient_loss_snackbar_bg));
        final TextView text = parent.findViewById(R.id.snackbar_text);
        text.setTextColor(color);
        snackbar.show();
    }

    /**
     * Starts playing a short silent sound.
     */
    public void playSilentSound() {
        // A newly created player is prepared but not playing, so the start branch runs and the
        // player is stopped and released 5 ms later.
        MediaPlayer player = MediaPlayer.create(this, R.raw.silent);
        if (!player.isPlaying()) {
            player.start();
            final MediaPlayer playlet = player;
            // The delayed task stops the player if it is still playing and releases it in either
            // case.
            handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (playlet.isPlaying()) {
                                    playlet.stop();
                                }
                                playlet.release();
                            }
                        },
                        5);
        } else {
            player.stop();
        }
        player.setOnCompletionListener(
                mediaPlayer -> {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after super so the stored time marks the completed configuration change.
        lastConfigChangeTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch intent's extras are passed as root hints, and the connect result arrives in
        // mediaBrowserCallback.onConnected().
        mediaBrowser =
                new MediaBrowserCompat(
                        this,
                        new ComponentName(this, MediaControlService.class),
                        mediaBrowserCallback,
                        getIntent().getExtras());
        // connect() is asynchronous: mediaController stays null until onConnected runs.
        mediaBrowser.connect();
    }

    @Override
    public void onDestroy() {
        // Disconnects the browser that onCreate connected, pairing the two lifecycle calls.
        mediaBrowser.disconnect();

        super.onDestroy();
    }
}
