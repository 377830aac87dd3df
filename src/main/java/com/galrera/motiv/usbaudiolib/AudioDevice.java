/*
 * Groups the members by what they describe. Identity covers vendor and product ids, names, and the
 * USB device and connection. Stream format covers sample rate, input and output encodings and
 * channel counts, each with array-returning counterparts. Levels cover gain, volume and input and
 * output mute, with their minimum and maximum. A GainListener can be registered for gain changes,
 * and isBuiltIn and isUsb tell the two kinds of device apart.
 */
package com.galrera.motiv.usbaudiolib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * An audio device: the built-in microphone and speaker or a USB audio device. Encodings are bits
 * per sample, gains and volumes are in dB.
 */
public interface AudioDevice {
    /**
     * Told when the device's gain changes.
     */
    interface GainListener {
        void gainChanged();
    }

    void close();

    void gainChanged();

    int getBufferSize();

    float getGain();

    long getHandle();

    int getInputEncoding();

    int[] getInputEncodings();

    /**
     * Together with getMinGain, this bounds the dB range of the values that setGain and getGain
     * deal in.
     */
    float getMaxGain();

    float getMaxVol();

    float getMinGain();

    float getMinVol();

    boolean getMuteInput();

    boolean getMuteOutput();

    int getNumInputChannels();

    int getNumOutputChannels();

    int getOutputEncoding();

    int[] getOutputEncodings();

    int getProdId();

    String getProductName();

    int getSampleRate();

    int[] getSampleRates();

    UsbDevice getUsbDevice();

    UsbDeviceConnection getUsbDeviceConnection();

    int getVendId();

    String getVendorName();

    float getVol();

    boolean isBuiltIn();

    boolean isOpen();

    boolean isPlaying();

    boolean isRecording();

    boolean isUsb();

    /**
     * The size is given as a number of samples, not bytes.
     */
    void setBufferSize(int nSamples);

    boolean setGain(float val);

    void setGainListener(GainListener l);

    boolean setInputEncoding(int val);

    void setMuteInput(boolean val);

    void setMuteOutput(boolean val);

    boolean setNumInputChannels(int val);

    boolean setNumOutputChannels(int val);

    boolean setOutputEncoding(int val);

    boolean setSampleRate(int val);

    boolean setVol(float val);
}
