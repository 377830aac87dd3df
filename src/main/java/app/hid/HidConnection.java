/*
 * Opens a USB device and picks the first interface that has both an interrupt IN and an interrupt
 * OUT endpoint. It claims that interface and starts a reader thread that keeps two read requests
 * queued on the IN endpoint, passing each non-empty report to the listener. write zero-pads or
 * truncates data into a 64-byte report and sends it on the OUT endpoint. close2 stops the reader
 * before it releases the interface and closes the connection. The connection, endpoint and
 * listener fields are read by both the calling thread and the reader thread.
 */
package app.hid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HidConnection {

    /**
     * Called on the reader thread; the array is reused for every report, so a receiver must copy
     * it to keep the data after the call returns.
     */
    public interface ReportListener {

        void onReport(byte[] data, int length);

    }

    public UsbDeviceConnection connection;
    public UsbDevice device;
    public UsbInterface hidInterface;

    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public byte[] reportBuffer = new byte[64];

    /**
     * The reader is stopped first so it no longer waits on the connection when that is closed;
     * clearing hidInterface makes the next open search the interfaces again.
     */
    public void close2() {
        stopInputThread();

        if (connection != null) {
            if (hidInterface != null) {
                connection.releaseInterface(hidInterface);
                hidInterface = null;
                outEndpoint = null;
                inEndpoint = null;
            }
            connection.close();
            connection = null;
        }

        device = null;
    }

    public void open(final UsbManager usbManager, final UsbDevice device) throws IOException {
        // Reopening closes the old connection but keeps hidInterface and the endpoints, so the
        // search below is skipped and the cached interface is reused as is.
        if (connection != null) {
            stopInputThread();
            connection.close();
            connection = null;
        }
        this.device = device;

        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IOException("Cannot open USB connection");
        }

        boolean foundHidInterface = hidInterface != null;
        if (!foundHidInterface) {
            outEndpoint = null;
            inEndpoint = null;
            for (int i = 0; i < this.device.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = this.device.getInterface(i);

                final int endpointCount = usbInterface.getEndpointCount();
                // An interface with fewer than two endpoints cannot hold both an IN and an OUT
                // endpoint.
                if (endpointCount < 2) {
                    continue;
                }

                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int j = 0; j < endpointCount; j++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Only interrupt endpoints count; if an interface has several in one
                    // direction, the last one listed is kept.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = endpoint;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        }
                    }
                }

                if (out != null && in != null) {
                    Log.i("HidConnection", "HID interface found");
                    hidInterface = usbInterface;
                    outEndpoint = out;
                    inEndpoint = in;
                    foundHidInterface = true;
                    break;
                }
            }

            if (!foundHidInterface) {
                Log.i("HidConnection", "No HID interface found");
            }
        }

        if (!foundHidInterface) {
            throw new IOException("Cannot find HID interface");
        }

        // Passing true asks Android to detach any kernel driver bound to the interface before
        // claiming it.
        if (!connection.claimInterface(hidInterface, true)) {
            throw new IOException("Cannot claim HID interface");
        }

        // Makes sure only one reader thread is waiting on the connection at a time.
        if (inputThread != null) stopInputThread();
        inputThread = new InputThread();
        inputThread.start();
    }

    /**
     * Waits at most 250 ms for the thread to end, then drops the reference even if the thread is
     * still running; join failures are ignored.
     */
    public final void stopInputThread() {
        if (inputThread != null) {
            inputThread.stopped = true;
            inputThread.interrupt();
            try {
                inputThread.join(250);
            } catch (Exception ignored) {
            }

            inputThread = null;
        }
    }

    /**
     * Allows processing device reports asynchronously.
     */
    public ReportListener listener;

    /**
     * Continuously polls device reports and delegates processing to a listener.
     */
    public InputThread inputThread;
    public class InputThread extends Thread {

        public volatile boolean stopped;

        /**
         * Computed when open constructs the thread, after the endpoints are set: the smaller max
         * packet size, e.g. IN 64 and OUT 32 give 32-byte reads, or 0 when not connected.
         */
        public final int bufferSize = (device != null && connection != null && hidInterface != null)
                ? Math.min(inEndpoint.getMaxPacketSize(), outEndpoint.getMaxPacketSize()) : 0;

        // Number of read requests kept queued
        private final int bufferQueueLength = 2;

        // UsbRequest queue
        public UsbRequest requests[];
        public ByteBuffer buffers[];

        /**
         * On any failure this sets stopped, so run leaves its loop without waiting for data.
         */
        public final void initializeBufferQueue() {
            stopped = false;

            if (connection == null || inEndpoint == null) {
                Log.e("HidConnection", "InputThread.initializeBufferQueue(): no endpoint available");
                stopped = true;
                return;
            }

            requests = new UsbRequest[bufferQueueLength];
            buffers = new ByteBuffer[bufferQueueLength];

            for (int i = 0; i < bufferQueueLength; i++) {
                buffers[i] = ByteBuffer.allocate(bufferSize);
                requests[i] = new UsbRequest();
                requests[i].initialize(connection, inEndpoint);
            }

            // Enqueue read requests
            for (int i = 0; i < bufferQueueLength; i++) {
                // A request that fails to queue ends the thread; the requests already built are
                // still closed at the end of run.
                if (!requests[i].queue(buffers[i], bufferSize)) {
                    Log.e("HidConnection", "Error enqueueing USB buffer");
                    stopped = true;
                    return;
                }
            }
        }

        @Override
        public void run() {
            initializeBufferQueue();

            // Process reads in order they were enqueued
            final byte[] b = new byte[bufferSize];

            while (!stopped) {
                try {
                    // Returns whichever queued request completed on this connection; it is matched
                    // against the array to find its buffer.
                    final UsbRequest request = connection.requestWait(); // blocking call

                    for (int i = 0; i < bufferQueueLength; i++) {
                        if (request == requests[i]) {
                            // After completion the buffer position is the number of bytes
                            // received, e.g. an 8-byte report gives count 8 while b still receives
                            // bufferSize bytes.
                            final int count = buffers[i].position();

                            // rewind buffer to be used with ByteBuffer.get(b)
                            ((Buffer) buffers[i]).position(0);

                            // Data storing
                            buffers[i].get(b);

                            // Re-enqueue read requests
                            requests[i].queue(buffers[i], bufferSize);

                            // The request is queued again before the listener runs, so the device
                            // can fill it meanwhile; an empty completion is re-queued but not
                            // reported.
                            if (count != 0) {
                                // Copied to a local so that a listener set to null between the
                                // check and the call cannot cause a null dereference.
                                final ReportListener reportListener = listener;
                                if (reportListener != null) {
                                    reportListener.onReport(b, count);
                                }
                            }

                            break;
                        }
                    }
                } catch (NullPointerException e) {
                    // Closes every request and builds a fresh queue with new requests and buffers,
                    // then the loop goes on waiting.
                    Log.e("HidConnection", "Internal errors on HidConnection.InputBuffer thread. Reinitialize buffers.");
                    for (int i = 0; i < bufferQueueLength; i++) {
                        requests[i].close();
                    }
                    initializeBufferQueue();
                }
            }

            // Frees the queued requests once the loop ends.
            for (int i = 0; i < bufferQueueLength; i++) {
                requests[i].close();
            }

            Log.i("HidConnection", "InputThread.run() terminated");
        }
    }

    /**
     * Data is copied into the zero-filled 64-byte buffer: 10 bytes leave bytes 10 to 63 as zero,
     * 100 bytes are cut to 64. The result is -1 when not connected.
     */
    public int write(byte[] data) {
        Arrays.fill(reportBuffer, (byte) 0);
        System.arraycopy(data, 0, reportBuffer, 0, Math.min(data.length, reportBuffer.length));

        final boolean connected = device != null && connection != null && hidInterface != null;
        if (connected) {
            Thread.yield();

            // Always sends all 64 bytes with a 50 ms timeout and returns the byte count, or a
            // negative value on failure.
            return connection.bulkTransfer(outEndpoint, reportBuffer, 64, 50 /* timeout in ms */);
        } else {
            return -1;
        }
    }

}
