/*
 * Wraps an AudioDevice and forwards each interface call to it unchanged, returning whatever the
 * wrapped device returns. The wrapper keeps no state of its own besides that reference. Every
 * method reads the field at call time, so replacing the delegate redirects all later calls.
 * AudioServiceHolder uses the class to wrap the built-in device it creates.
 */
package audio.wrapper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.galrera.motiv.usbaudiolib.AudioDevice;

/**
 * Passes every AudioDevice call on to the wrapped device.
 */
public class AudioDeviceWrapper implements AudioDevice {
    /**
     * Public and not final, so other code may swap the device after construction; while it is null
     * every forwarding method throws NullPointerException.
     */
    public AudioDevice delegate;

    public AudioDeviceWrapper(AudioDevice delegate) {
        // No null check is made here, so a null device only fails on the first forwarded call.
        this.delegate = delegate;
    }

    @Override public void close() {
        // Closing goes straight to the wrapped device; the wrapper does not track open or closed
        // state, so isOpen afterwards reports whatever the delegate says.
        delegate.close();
    }

    @Override public void gainChanged() {
        delegate.gainChanged();
    }

    @Override public int getBufferSize() {
        return delegate.getBufferSize();
    }

    @Override public float getGain() {
        return delegate.getGain();
    }

    @Override public long getHandle() {
        return delegate.getHandle();
    }

    @Override public int getInputEncoding() {
        return delegate.getInputEncoding();
    }

    @Override public int[] getInputEncodings() {
        // The array comes back as the same reference the delegate returns; the wrapper does not
        // copy it.
        return delegate.getInputEncodings();
    }

    @Override public float getMaxGain() {
        return delegate.getMaxGain();
    }

    @Override public float getMaxVol() {
        return delegate.getMaxVol();
    }

    @Override public float getMinGain() {
        return delegate.getMinGain();
    }

    @Override public float getMinVol() {
        return delegate.getMinVol();
    }

    @Override public boolean getMuteInput() {
        return delegate.getMuteInput();
    }

    @Override public boolean getMuteOutput() {
        return delegate.getMuteOutput();
    }

    @Override public int getNumInputChannels() {
        return delegate.getNumInputChannels();
    }

    @Override public int getNumOutputChannels() {
        return delegate.getNumOutputChannels();
    }

    @Override public int getOutputEncoding() {
        return delegate.getOutputEncoding();
    }

    @Override public int[] getOutputEncodings() {
        return delegate.getOutputEncodings();
    }

    @Override public int getProdId() {
        return delegate.getProdId();
    }

    @Override public String getProductName() {
        return delegate.getProductName();
    }

    @Override public int getSampleRate() {
        return delegate.getSampleRate();
    }

    @Override public int[] getSampleRates() {
        return delegate.getSampleRates();
    }

    @Override public UsbDevice getUsbDevice() {
        return delegate.getUsbDevice();
    }

    @Override public UsbDeviceConnection getUsbDeviceConnection() {
        return delegate.getUsbDeviceConnection();
    }

    @Override public int getVendId() {
        return delegate.getVendId();
    }

    @Override public String getVendorName() {
        return delegate.getVendorName();
    }

    @Override public float getVol() {
        return delegate.getVol();
    }

    @Override public boolean isBuiltIn() {
        return delegate.isBuiltIn();
    }

    @Override public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override public boolean isPlaying() {
        return delegate.isPlaying();
    }

    @Override public boolean isRecording() {
        return delegate.isRecording();
    }

    @Override public boolean isUsb() {
        return delegate.isUsb();
    }

    @Override public void setBufferSize(int bufferSize) {
        // No return value, so whether the size was taken can only be seen by reading getBufferSize
        // afterwards.
        delegate.setBufferSize(bufferSize);
    }

    @Override public boolean setGain(float gain) {
        // The boolean from this and every other setter is the delegate's own result passed back
        // unchanged; a rejected value reaches the caller as false without the wrapper retrying or
        // clamping.
        return delegate.setGain(gain);
    }

    @Override public void setGainListener(GainListener listener) {
        // The listener is handed over as is; the wrapper itself never calls it.
        delegate.setGainListener(listener);
    }

    @Override public boolean setInputEncoding(int encoding) {
        return delegate.setInputEncoding(encoding);
    }

    @Override public void setMuteInput(boolean muted) {
        delegate.setMuteInput(muted);
    }

    @Override public void setMuteOutput(boolean muteOutput) {
        delegate.setMuteOutput(muteOutput);
    }

    @Override public boolean setNumInputChannels(int channels) {
        return delegate.setNumInputChannels(channels);
    }

    @Override public boolean setNumOutputChannels(int channels) {
        return delegate.setNumOutputChannels(channels);
    }

    @Override public boolean setOutputEncoding(int encoding) {
        return delegate.setOutputEncoding(encoding);
    }

    @Override public boolean setSampleRate(int rate) {
        return delegate.setSampleRate(rate);
    }

    @Override public boolean setVol(float volume) {
        return delegate.setVol(volume);
    }
}
