/*
 * Holds the USB connection state and the listener slots that other screens fill in, and runs the
 * connection handshake. With permission, connectUsb builds the AudioDeviceManager's device, tells
 * the companion video package that a device opened, names the device and retries the AppServices
 * connect up to ten times. With a present, supported device but no permission, it asks the user
 * for permission and returns false. Otherwise it just returns false. setDeviceName persists the
 * name and notifies the state listener.
 */
package com.galrera.motiv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galrera.motiv.usbaudiolib.AudioDevice;

import app.core.MediaStoreUtils;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.FixedGainUsbAudioDevice;
import app.motiv.callbacks.UsbAudioDevice;

import checks.CollectionChecks;

import dsp.AppServices;

import usb.UsbDeviceChecker;

public class UsbController {

    public ConnectionListener connectionListener;

    public DeviceStateListener listener;

    public DeviceMarker advancedParamsListener;

    public PlaybackControls playbackControls;

    public AppServices deviceHandle;

    public UsbManager usbManager;

    public UsbDevice usbDevice = null;

    public Context context;

    public boolean hasDeviceAttached;

    public boolean playing;

    public interface ConnectionListener {

        void onConnectionChanged(boolean connected, boolean configured);

    }


    /**
     * MediaControlService reads isPlaying and calls onPause2 through this interface.
     */
    public interface PlaybackControls {

        boolean isPlaying();

        boolean canRecord();

        void onNext();

        void onPlay();

        void onStop2();

        void onPause2();
    }

    public interface DeviceMarker {


    }

    /**
     * Of these methods, this class itself calls only onDeviceNameChanged and onPrepared.
     */
    public interface DeviceStateListener {


        void onConnected();

        void onDisconnected();

        void onReady();

        void onPrepared();

        void onError();

        void onDeviceNameChanged(String deviceName);

        void onStopped();

        void onReleased();
    }

    /**
     * Stores the name first and then notifies, so a null listener only skips the notification.
     */
    public final void setDeviceName(String name) {
        MediaStoreUtils.storeValue(context, "device_name", name);

        if (listener != null) {
            listener.onDeviceNameChanged(name);
        }
    }

    /**
     * isFromDspIcon only decides whether the built-in gain is saved and muted. A true result means
     * the AppServices connect succeeded.
     */
    public boolean connectUsb(boolean isFromDspIcon) {
        if (usbManager != null && usbDevice != null && usbManager.hasPermission(usbDevice)) {

            AudioDeviceManager manager = AudioDeviceManager.INSTANCE;
            // If the manager is not initialized, its device is left as it was and is used below as
            // is.
            if (manager.initialized) {
                // Vendor and product IDs select the fixed-gain device type, and any other device
                // gets the regular type. Both types wrap the manager's active device.
                if (CollectionChecks.isFixedGainDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
                    manager.device = new FixedGainUsbAudioDevice(manager.activeDevice, usbDevice);
                } else {
                    manager.device = new UsbAudioDevice(manager.activeDevice, usbDevice);
                }
                manager.usbDevice = usbDevice;
                manager.lastRefreshTime = System.currentTimeMillis();
                // Saved gain is restored before the gain listener is attached. Listeners are
                // notified once everything is set.
                manager.restoreGain(manager.device);
                manager.device.setGainListener(manager.gainListener);
                // Remember the built-in gain and mute it while the USB device is in use
                if (manager.prefs != null && CollectionChecks.shouldResetBuiltInGain() && isFromDspIcon) {
                    manager.prefs.edit().putFloat("builtinGainValue", manager.activeDevice.getGain()).apply();
                    manager.activeDevice.setGain(0.0F);
                }
                manager.notifyDeviceListeners();
            }

            // Sent whenever permission is held, even if the manager was not initialized.
            // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the video package even when that package
            // is in the stopped state.
            Intent intent = new Intent();
            intent.setAction("com.galrera.motiv.audio.ACTION_AUDIO_APP_OPEN_DEVICE");
            intent.setPackage("com.galrera.motiv.video");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);

            AudioDevice device = manager.device;

            // A non-USB device means the connection failed: the failure text is stored as the
            // device name and false is returned.
            if (device.isUsb()) {
                String name = device.getProductName();
                if (name != null && name.length() > 0) {
                    this.setDeviceName(name);
                }

                SharedPreferences.Editor editor = MotivApplication.prefs.edit();
                editor.putBoolean("rec_done", false);
                editor.putBoolean("IsRecordingStarted", false);
                editor.apply();

                // Makes up to 10 attempts with a 500 ms sleep after each failure. A connect that
                // keeps failing therefore blocks the calling thread for about 5 seconds (10 × 500
                // ms) before returning false.
                for (int i = 0; i < 10; ++i) {
                    boolean success = false;

                    // With no deviceHandle, every attempt fails and the loop still sleeps all ten
                    // times.
                    if (deviceHandle != null) {
                        try {
                            deviceHandle.connect(usbDevice, device.getUsbDeviceConnection());
                            if (listener != null) { listener.onPrepared(); }
                            success = true;
                        } catch (Exception e) {
                            Log.i(UsbController.class.getSimpleName(), "Cannot connect to advanced params:" + e.getMessage());
                        }
                    }

                    if (success) {
                        return true;
                    }

                    // The bridge is reset after each failed attempt, before the next one.
                    if (deviceHandle != null) {
                        deviceHandle.reset();
                    }

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.i("Communication", "setupUsbComm(): returned FALSE");
                return false;
            } else {
                String error = context.getResources().getString(R.string.txt_connection_failure);
                MediaStoreUtils.storeValue(context, "device_name", error);
                return false;
            }
        } else if (usbDevice != null && !CollectionChecks.isUnsupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
            // Blocked devices are never offered a permission prompt.
            if (!UsbDeviceChecker.isBlocked(usbDevice)) {
                // FLAG_CANCEL_CURRENT replaces any earlier permission intent. FLAG_MUTABLE lets
                // the system add the grant result to the broadcast, and setPackage keeps that
                // broadcast inside this app.
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.galrera.motiv.ACTION_USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(usbDevice, usbPermissionIntent);
            }
        }

        return false;
    }

}
