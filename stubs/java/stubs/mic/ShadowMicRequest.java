package stubs.mic;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Stands in for the asynchronous reads of a StandInMicrophone's HID reports (use with
 * ShadowMicConnection in @Config(shadows = ...)): a queued request waits on its connection until
 * ShadowMicConnection.requestWait fills it with the microphone's next reply.
 */
@Implements(UsbRequest.class)
public class ShadowMicRequest {
    @RealObject
    public UsbRequest realRequest;
    public ShadowMicConnection connection;
    public UsbEndpoint endpoint;
    public ByteBuffer buffer;
    public int length;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (connection == null) {
            return false;
        }
        this.buffer = buffer;
        this.length = length;
        synchronized (connection.queued) {
            connection.queued.add(realRequest);
        }
        return true;
    }

    @Implementation
    protected void close() {
        if (connection != null) {
            synchronized (connection.queued) {
                connection.queued.remove(realRequest);
            }
        }
    }

    /**
     * Completes the request with one report: the buffer's position is the number of bytes read.
     */
    void complete(byte[] report) {
        buffer.clear();
        buffer.put(report, 0, Math.min(report.length, Math.min(length, buffer.remaining())));
    }
}
