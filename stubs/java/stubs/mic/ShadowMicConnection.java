package stubs.mic;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stands in for the USB link to a StandInMicrophone (use with @Config(shadows = ...)): OUT
 * transfers go to the microphone, IN transfers wait for its next reply, as a 64-byte HID report
 * padded with NULs. Robolectric's own shadow would send IN transfers out as well.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMicConnection {
    @RealObject
    public UsbDeviceConnection realConnection;

    StandInMicrophone microphone() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInMicrophone.find(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return microphone() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * @return the bytes moved, or -1 when the microphone is gone or sends nothing in time
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInMicrophone mic = microphone();
        if (mic == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            mic.receive(buffer, offset, length);
            return length;
        }
        byte[] report = mic.nextReport(timeout);
        if (report == null) {
            return -1;
        }
        Arrays.fill(buffer, offset, offset + length, (byte) 0);
        System.arraycopy(report, 0, buffer, offset, Math.min(report.length, length));
        return length;
    }

    @Implementation
    protected void close() {
    }

    /** Reads queued through ShadowMicRequest, oldest first. */
    final java.util.LinkedList<android.hardware.usb.UsbRequest> queued = new java.util.LinkedList<>();

    /**
     * Fills the oldest queued read with the microphone's next reply.
     * @return that request, or null when none is queued, the microphone is gone or no reply comes
     */
    @Implementation
    protected android.hardware.usb.UsbRequest requestWait() {
        StandInMicrophone mic = microphone();
        android.hardware.usb.UsbRequest request;
        synchronized (queued) {
            request = queued.peek();
        }
        byte[] report = mic != null && request != null ? mic.nextReport(100) : null;
        if (report == null) {
            return null;
        }
        synchronized (queued) {
            queued.remove(request);
        }
        ((ShadowMicRequest) org.robolectric.shadow.api.Shadow.extract(request)).complete(report);
        return request;
    }
}
