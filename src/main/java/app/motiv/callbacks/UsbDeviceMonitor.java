/*
 * Reacts to USB broadcasts through the single receiver field, which the owner registers after
 * setting context. An attach for a USB audio device goes straight to attachListener when
 * permission is already held. Otherwise it asks the system for permission, unless CollectionChecks
 * lists the vendor and product ids or UsbDeviceChecker blocks the device. The answer comes back to
 * the same receiver as the app's own permission action, which notifies the listeners on a grant or
 * shows a toast on a denial. A detach cancels a firmware session that is not waiting, drops
 * playback and schedules ActivityCleanupTask.
 */
package app.motiv.callbacks;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import audio.wrapper.AudioServiceHolder;
import com.galrera.motiv.R;
import com.galrera.motiv.UsbController;
import app.dsp.DspUpdater;
import app.firmware.FirmwareUpdater;
import app.firmware.UpdateCallbacks;
import usb.UsbDeviceChecker;
import checks.CollectionChecks;

import java.util.Objects;

/**
 * Routes USB attach, detach and permission broadcasts to attachListener and permissionListener.
 * Detach and denial are handled on the activity that registered the monitor (context), which must
 * be a MediaPlaybackBase.
 */
public class UsbDeviceMonitor {
    /**
     * Read through UsbDeviceMonitor.this, because onReceive's own context parameter shadows it;
     * that parameter is used only for the UsbManager and the PendingIntent.
     */
    public Context context;
    /**
     * Set true by every attach broadcast, audio device or not, and false only by a detach seen
     * while attachListener is set; a denial shows a toast only while it is true.
     */
    public boolean attached = false;

    public interface AttachListener {
        void onUsbAttached(UsbDevice device);
    }

    /**
     * Declares no methods: the receiver only checks whether permissionListener is non-null before
     * resuming the firmware update.
     */
    public interface PermissionListener {}

    public AttachListener attachListener;
    public PermissionListener permissionListener;

    public BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbManager usbManager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));
                    // Without a UsbManager no action is handled, so attached stays unchanged.
                    if (usbManager == null) {
                        return;
                    }
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        attached = true;
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (AudioServiceHolder.isUsbAudioDevice(device)) {
                            if (usbManager.hasPermission(device)) {
                                // With permission but no attachListener, control falls through and
                                // permission is requested again below.
                                if (attachListener != null) {
                                    attachListener.onUsbAttached(device);
                                    return;
                                }
                            }
                            if (device != null) {
                                if (!CollectionChecks.containsDevice(
                                        device.getVendorId(), device.getProductId())) {
                                    if (!UsbDeviceChecker.isBlocked(device)) {
                                        // The request code is 0 and the intent is the same for
                                        // every device, so requests share one PendingIntent;
                                        // FLAG_MUTABLE lets the system add EXTRA_DEVICE and
                                        // EXTRA_PERMISSION_GRANTED, and setPackage limits the
                                        // result broadcast to this app's package.
                                        usbManager.requestPermission(
                                                device,
                                                PendingIntent.getBroadcast(
                                                        context,
                                                        0,
                                                        new Intent("com.galrera.motiv.ACTION_USB_PERMISSION")
                                                                .setPackage(context.getPackageName()),
                                                        PendingIntent.FLAG_MUTABLE));
                                    }
                                }
                            }
                        }
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                            && attachListener != null) {
                        // A detach is handled only while attachListener is set; otherwise even
                        // attached is left true.
                        attached = false;
                        MediaPlaybackBase listener = (MediaPlaybackBase) UsbDeviceMonitor.this.context;
                        UpdateCallbacks session = listener.firmwareManager;
                        if (session != null) {
                            // Every session reaching here must be a FirmwareUpdater. One waiting
                            // for the device to come back is left open and stays assigned.
                            FirmwareUpdater usbSession = (FirmwareUpdater) session;
                            // A session that is not waiting has its transport, which must be a
                            // DspUpdater, cancelled and is then dropped from the activity.
                            if (!usbSession.waiting) {
                                ((DspUpdater) usbSession.transport).cancel();
                                listener.firmwareManager = null;
                            }
                        }
                        UsbController usbConnection = listener.app.controller;
                        Objects.toString(usbConnection.usbDevice);
                        // Nothing is scheduled when the controller holds no device.
                        if (usbConnection.usbDevice != null) {
                            // playing drops at once, while ActivityCleanupTask runs 750 ms later on
                            // this thread's looper.
                            usbConnection.playing = false;
                            new Handler(Looper.myLooper()).postDelayed(new ActivityCleanupTask(usbConnection, 0), 750L);
                        }
                    } else if ("com.galrera.motiv.ACTION_USB_PERMISSION".equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra reads as false, so it takes the denial branch.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null && attachListener != null) {
                                attachListener.onUsbAttached(device);
                            }
                            // A single grant can notify both listeners. The firmware update waiting
                            // for its device goes on with it.
                            if (device != null && permissionListener != null) {
                                ((FirmwareUpdater) ((MediaPlaybackBase) UsbDeviceMonitor.this.context).firmwareManager).state.onIdle();
                            }
                        } else if (attached && attachListener != null) {
                            // on Samsung, a denial within a second of lastConfigChangeTime is ignored once
                            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)
                                    && System.currentTimeMillis()
                                    - ((MediaPlaybackBase) UsbDeviceMonitor.this.context)
                                    .lastConfigChangeTime
                                    < 1000) {
                                ((MediaPlaybackBase) UsbDeviceMonitor.this.context)
                                        .lastConfigChangeTime = 0;
                            } else {
                                // The toast uses the registering activity as its Context, so it
                                // needs that activity to still be usable.
                                Log.i("MotivMediaActivityBase", "permission denied for device " + device);
                                MediaPlaybackBase activity =
                                        (MediaPlaybackBase) UsbDeviceMonitor.this.context;
                                Toast.makeText(
                                                activity,
                                                activity.getResources().getString(R.string.txt_permission_denied),
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
            };
}
