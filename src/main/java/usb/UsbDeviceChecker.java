package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * Tells which USB audio devices the app leaves alone: no USB permission is asked for a device that
 * has nothing to record from.
 */
public final class UsbDeviceChecker {
    // USB audio class subclass of the interfaces that carry the audio
    public static final int AUDIO_STREAMING = 2;

    private UsbDeviceChecker() {
    }

    /**
     * True when no audio streaming interface of the device has an IN endpoint, as with playback-only
     * devices (headphones, speakers).
     */
    public static boolean isBlocked(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
                    && usbInterface.getInterfaceSubclass() == AUDIO_STREAMING) {
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    if (usbInterface.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
