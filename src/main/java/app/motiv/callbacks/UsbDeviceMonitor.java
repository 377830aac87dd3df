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
import com.galrera.motiv.UsbConnection;
import session.Session;
import session.UsbSession;
import usb.UsbDeviceChecker;
import util.CollectionChecks;

import java.util.Objects;

/**
 * Routes USB attach, detach and permission broadcasts to attachListener and permissionListener.
 * Both are cast to concrete types, so any other implementation fails with a ClassCastException.
 */
public class UsbDeviceMonitor {
    public Context context;
    public boolean attached = false;

    public interface AttachListener {}

    public interface PermissionListener {}

    public AttachListener attachListener;
    public PermissionListener permissionListener;

    public BroadcastReceiver receiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbManager usbManager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));
                    // Without the USB system service, every broadcast is dropped, including
                    // permission results.
                    if (usbManager == null) {
                        return;
                    }
                    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // This is set for any attached device, audio or not. The permission-denied
                        // branch only reports a denial while it is true.
                        attached = true;
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (AudioServiceHolder.isUsbAudioDevice(device)) {
                            // A device that already has permission goes straight to the listener.
                            // With no listener set, it falls through and permission is requested
                            // anyway.
                            if (usbManager.hasPermission(device)) {
                                if (attachListener != null) {
                                    ((UsbController.UsbConnectionListener) attachListener).onUsbAttached(device);
                                    return;
                                }
                            }
                            if (device != null) {
                                // Permission is requested only for devices that CollectionChecks
                                // does not match by vendor and product id and that
                                // UsbDeviceChecker does not block.
                                if (!CollectionChecks.containsDevice(
                                        device.getVendorId(), device.getProductId())) {
                                    if (!UsbDeviceChecker.isBlocked(device)) {
                                        // The result arrives as the package-scoped
                                        // ACTION_USB_PERMISSION broadcast handled below.
                                        // FLAG_MUTABLE lets the system add the device and granted
                                        // extras to this intent.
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
                        // Detach is handled only with a listener present. Otherwise attached stays
                        // true.
                        attached = false;
                        UsbController.UsbConnectionListener listener =
                                (UsbController.UsbConnectionListener) attachListener;
                        Session session = listener.playback.session;
                        if (session != null) {
                            // Every session reaching here must be a UsbSession. A busy session is
                            // left open and stays assigned.
                            UsbSession usbSession = (UsbSession) session;
                            if (!usbSession.busy) {
                                usbSession.controller.close();
                                listener.playback.session = null;
                            }
                        }
                        UsbConnection usbConnection = listener.playback.app.usbController;
                        Objects.toString(usbConnection.currentDevice);
                        if (usbConnection.currentDevice != null) {
                            // connected drops at once, while DelayedTask runs 750 ms later on this
                            // thread's looper.
                            usbConnection.connected = false;
                            new Handler(Looper.myLooper()).postDelayed(new DelayedTask(usbConnection, 0), 750L);
                        }
                    } else if ("com.galrera.motiv.ACTION_USB_PERMISSION".equals(action)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing granted extra counts as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null && attachListener != null) {
                                ((UsbController.UsbConnectionListener) attachListener).onUsbAttached(device);
                            }
                            // A single grant can notify both listeners.
                            if (device != null && permissionListener != null) {
                                ((UsbSession.PermissionCallback) permissionListener).session.controller.open();
                            }
                        } else if (attached && attachListener != null) {
                            // on Samsung, a denial within a second of lastConfigChangeTime is ignored once
                            if ("Samsung".equalsIgnoreCase(Build.MANUFACTURER)
                                    && System.currentTimeMillis()
                                    - ((UsbController.UsbConnectionListener) attachListener)
                                    .playback.lastConfigChangeTime
                                    < 1000) {
                                ((UsbController.UsbConnectionListener) attachListener)
                                        .playback.lastConfigChangeTime = 0;
                            } else {
                                // The toast uses the listener's playback as its Context, so it
                                // needs that activity to still be usable.
                                Log.i("MotivMediaActivityBase", "permission denied for device " + device);
                                UsbController activity =
                                        ((UsbController.UsbConnectionListener) attachListener).playback;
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
