/*
 * Stands in for a missing audio device: one shared instance answers every query with a fixed
 * default and ignores every change. AudioDeviceDelegate wraps it when given null and switches back
 * to it on close, so code holding the delegate can keep calling methods after the real device is
 * gone. Setters that report success return false, and the getters describe an idle, closed device
 * with handle 0.
 */
package com.galrera.motiv.usbaudiolib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * A class that represents a <code>AudioDevice</code> that implements
 * a null device.
 *
 * <p>Allows devices to implement the <code>AudioDevice</code> interface even after
 * a device is disconnected.
 */
class AudioDeviceNull implements AudioDevice {
    /**
     * Created eagerly when the class is initialized, so getInstance never returns null and every
     * caller gets the same object.
     */
    private static AudioDevice theInstance = new AudioDeviceNull();

    /**
     * Private so that the shared instance is the only one.
     */
    private AudioDeviceNull() {
    }

    public static AudioDevice getInstance() {
        return theInstance;
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }

    @Override
    public boolean isUsb() {
        return false;
    }

    @Override
    public String getProductName() {
        return "";
    }

    @Override
    public String getVendorName() {
        return "";
    }

    @Override
    public int getVendId() {
        return 0;
    }

    @Override
    public int getProdId() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void setBufferSize(int nSamples) {
    }

    @Override
    public int getBufferSize() {
        // Fixed value: setBufferSize above discards its argument, so this stays 1024 whatever was
        // set.
        return 1024;
    }

    @Override
    public int[] getInputEncodings() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls; its one entry equals getInputEncoding.
        return new int[] {
                16
        };
    }

    @Override
    public int[] getOutputEncodings() {
        return new int[] {
                16
        };
    }

    @Override
    public int[] getSampleRates() {
        // The one listed rate equals getSampleRate, but setSampleRate refuses every value, 44100
        // included.
        return new int[] {
                44100
        };
    }

    @Override
    public boolean setSampleRate(int val) {
        return false;
    }

    @Override
    public int getSampleRate() {
        return 44100;
    }

    @Override
    public int getNumInputChannels() {
        return 1;
    }

    @Override
    public int getNumOutputChannels() {
        return 1;
    }

    @Override
    public boolean setNumInputChannels(int val) {
        return false;
    }

    @Override
    public boolean setNumOutputChannels(int val) {
        return false;
    }

    @Override
    public int getInputEncoding() {
        return 16;
    }

    @Override
    public int getOutputEncoding() {
        return 16;
    }

    @Override
    public boolean setInputEncoding(int val) {
        return false;
    }

    @Override
    public boolean setOutputEncoding(int val) {
        return false;
    }

    @Override
    public float getMinVol() {
        return 0;
    }

    @Override
    public float getMaxVol() {
        return 0;
    }

    @Override
    public float getVol() {
        return 0;
    }

    @Override
    public boolean setVol(float val) {
        return false;
    }

    @Override
    public float getMinGain() {
        return 0;
    }

    @Override
    public float getMaxGain() {
        return 0;
    }

    @Override
    public float getGain() {
        return 0;
    }

    @Override
    public boolean setGain(float val) {
        return false;
    }

    @Override
    public boolean getMuteInput() {
        return false;
    }

    @Override
    public void setMuteInput(boolean val) {
    }

    @Override
    public boolean getMuteOutput() {
        return false;
    }

    @Override
    public void setMuteOutput(boolean val) {
    }

    @Override
    public void setGainListener(GainListener l) {
    }

    @Override
    public void gainChanged() {
    }

    @Override
    public long getHandle() {
        // Zero is the value AudioDeviceReal.isOpen treats as closed, in line with isOpen below
        // returning false.
        return 0;
    }

    @Override
    public UsbDevice getUsbDevice() {
        // Callers that need a USB device must check for null here and in getUsbDeviceConnection.
        return null;
    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return null;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    /**
     * Does nothing, so the shared instance stays usable when AudioDeviceDelegate.close closes it
     * again after an earlier close.
     */
    @Override
    public void close() {
    }
}
