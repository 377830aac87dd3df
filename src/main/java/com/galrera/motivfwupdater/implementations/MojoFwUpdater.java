/*
 * Links a native bootloader library to a USB HID device: start calls the native program routine,
 * which calls the jni_ methods to open, read, write and close the connection. Reports from the
 * device arrive in onReport and pass to jni_read through pendingData and dataReady, guarded by
 * this object's monitor with wait and notifyAll. usbManager and usbDevice must be set before
 * start. Each successful write adds to bytesWritten and reports progress through the callback.
 */
package com.galrera.motivfwupdater.implementations;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.Keep;

import java.io.IOException;

import app.dsp.DspUpdateException;
import firmware.EditAction;
import app.hid.HidConnection;
import app.firmware.FirmwareUpdater;

/**
 * Bindings for the native bootloader library.
 * The jni_* methods are called from native code to exchange reports
 * with the device over a HID connection.
 */

public class MojoFwUpdater implements EditAction,HidConnection.ReportListener {

    @Keep
    private native int MojoFwUpdater_erase(String partname, int blockSize, byte[] entity);
    @Keep
    private native int MojoFwUpdater_verify(String filename, int blockSize, byte[] entity);
    @Keep
    private native int MojoFwUpdater_program(String filename, byte[] entity);
    @Keep
    private native int MojoFwUpdater_cancel();
    @Keep
    private int jni_maxBlockSize() { return 64; }
    /**
     * Returns 0 on success and -4 when the manager or device is missing or opening fails; it
     * clears dataReady so a report left from an earlier session is not read.
     */
    @Keep
    private int jni_open() {
        synchronized(this) {
            try {
                if(usbManager == null) return -4;
                if(usbDevice == null) return -4;
                transport.open(usbManager, usbDevice);
                transport.listener = this;
                dataReady = false;
                open = true;
                return 0;
            } catch(IOException e) {
                return -4;
            }

        }
    }
    @Keep
    private int jni_close() {
        synchronized(this) {
            // Clearing open lets a waiting jni_read leave its loop after its next one-second
            // timeout and return -2.
            open = false;
            transport.close2();
            return 0;
        }
    }

    /**
     * Blocks until onReport supplies data, waking at least once per second to recheck open. It
     * returns 0 after copying the report to the start of buffer, -1 if interrupted, and -2 once
     * the connection is closed.
     */
    @Keep
    private int jni_read(byte[] buffer, int offset) {
        synchronized(this) {
            while(open) {
                try {
                    if(!dataReady) wait(1000);
                } catch(InterruptedException e) {
                    return -1;
                }
                if(dataReady && (pendingData != null)) {
                    // The buffer must be at least as long as the report, or arraycopy throws.
                    System.arraycopy(pendingData, 0, buffer, 0, pendingData.length);
                    dataReady = false;
                    return 0;
                }
            }
            return -2;
        }
    }

    @Keep
    private int jni_write(byte[] buffer, int offset) {
        synchronized(this) {
            if(!open) return -2;
            if(transport.write(buffer) < 0) return -3;
            else {
                // Adds the offset argument, not the buffer length, to the running total passed to
                // onProgress.
                bytesWritten += offset;
                // A non-null callback must be a FirmwareUpdater.ProgressListener, or this cast
                // throws.
                if(callback != null) ((FirmwareUpdater.ProgressListener) callback).owner.state.onProgress(bytesWritten);
                return 0;
            }

        }
    }

    @Override
    public void onReport(byte[] buffer, int offset) {
        synchronized(this) {
            // Reports that arrive while the connection is closed are dropped.
            if(open) {
                // The clone keeps the pending report intact if the transport later reuses its
                // buffer.
                pendingData = buffer.clone();
                dataReady = true;
                notifyAll();
            }
        }
    }

    static { System.loadLibrary("bootloader"); }

    public HidConnection transport = new HidConnection();

    public UsbManager usbManager;
    public UsbDevice  usbDevice;
    public byte[] pendingData;
    public boolean dataReady;
    public int bytesWritten;
    public EditAction.Callback callback;
    public boolean open;

    public void start(String filename, byte[] passwd) throws DspUpdateException {
        int err = MojoFwUpdater_program(filename, passwd);
        if(err != 0) {
            // A nonzero native result becomes an exception carrying a hex message and the raw
            // code; for example, -4 gives "Error code=0xfffffffc".
            throw new DspUpdateException("Error code=0x" + Integer.toHexString(err), err);
        }
    }
}
