/*
 * Decorates an AudioDevice with a fixed identity. The product name, vendor and product ids and the
 * input channel count come from the constructor. All audio operations (gain, volume, encodings,
 * sample rates, buffer size, mute and play/record state) pass straight to the delegate. It reports
 * itself as neither USB nor built-in and exposes no USB device or connection.
 */
package app.motiv.callbacks;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.galrera.motiv.usbaudiolib.AudioDevice;

public class AudioDeviceWrapper implements AudioDevice {
    public final AudioDevice delegate;
    /**
     * Not final, since setNumInputChannels overwrites it. The delegate's own channel count is
     * never consulted.
     */
    public int numInputChannels;
    public final int productId;
    public final String productName;
    public final int vendorId;

    /**
     * No argument is checked, so a null delegate fails only on the first forwarded call.
     */
    public AudioDeviceWrapper(AudioDevice delegate, String product_name, int num_channels, int vend_id, int prod_id) {
        this.delegate = delegate;
        this.productName = product_name;
        this.numInputChannels = num_channels;
        this.vendorId = vend_id;
        this.productId = prod_id;
    }

    @Override
    public void close() {
        // Closing only closes the delegate, because the wrapper holds no connection of its own.
        this.delegate.close();
    }

    @Override
    public void gainChanged() {
        this.delegate.gainChanged();
    }

    @Override
    public int getBufferSize() {
        return this.delegate.getBufferSize();
    }

    @Override
    public float getGain() {
        return this.delegate.getGain();
    }

    @Override
    public long getHandle() {
        return this.delegate.getHandle();
    }

    @Override
    public int getInputEncoding() {
        return this.delegate.getInputEncoding();
    }

    @Override
    public int[] getInputEncodings() {
        return this.delegate.getInputEncodings();
    }

    @Override
    public float getMaxGain() {
        return this.delegate.getMaxGain();
    }

    @Override
    public float getMaxVol() {
        return this.delegate.getMaxVol();
    }

    @Override
    public float getMinGain() {
        return this.delegate.getMinGain();
    }

    @Override
    public float getMinVol() {
        return this.delegate.getMinVol();
    }

    @Override
    public boolean getMuteInput() {
        return this.delegate.getMuteInput();
    }

    @Override
    public boolean getMuteOutput() {
        return this.delegate.getMuteOutput();
    }

    /**
     * Returns the constructor value, or the last value given to setNumInputChannels.
     */
    @Override
    public int getNumInputChannels() {
        return this.numInputChannels;
    }

    @Override
    public int getNumOutputChannels() {
        return this.delegate.getNumOutputChannels();
    }

    @Override
    public int getOutputEncoding() {
        return this.delegate.getOutputEncoding();
    }

    @Override
    public int[] getOutputEncodings() {
        return this.delegate.getOutputEncodings();
    }

    /**
     * AudioDeviceManager.deviceKey builds its settings key from these ids, so the constructor
     * values decide which saved encoding and rate apply.
     */
    @Override
    public int getProdId() {
        return this.productId;
    }

    @Override
    public String getProductName() {
        return this.productName;
    }

    @Override
    public int getSampleRate() {
        return this.delegate.getSampleRate();
    }

    @Override
    public int[] getSampleRates() {
        return this.delegate.getSampleRates();
    }

    /**
     * Both USB getters return null, even when the delegate is USB-backed.
     */
    @Override
    public UsbDevice getUsbDevice() {
        return null;
    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return null;
    }

    @Override
    public int getVendId() {
        return this.vendorId;
    }

    @Override
    public String getVendorName() {
        return this.delegate.getVendorName();
    }

    @Override
    public float getVol() {
        return this.delegate.getVol();
    }

    /**
     * Both flags are false regardless of the delegate. MicLabelUpdater therefore shows a built-in
     * or external mic label for this device rather than its product name.
     */
    @Override
    public boolean isBuiltIn() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return this.delegate.isOpen();
    }

    @Override
    public boolean isPlaying() {
        return this.delegate.isPlaying();
    }

    @Override
    public boolean isRecording() {
        return this.delegate.isRecording();
    }

    @Override
    public boolean isUsb() {
        return false;
    }

    @Override
    public void setBufferSize(int buffer_size) {
        this.delegate.setBufferSize(buffer_size);
    }

    /**
     * Gain calls reach the delegate unchanged, unlike in UsbAudioDevice, which sends gain to
     * AppServices.
     */
    @Override
    public boolean setGain(float gain) {
        return this.delegate.setGain(gain);
    }

    @Override
    public void setGainListener(AudioDevice.GainListener listener) {
        this.delegate.setGainListener(listener);
    }

    @Override
    public boolean setInputEncoding(int new_encoding) {
        return this.delegate.setInputEncoding(new_encoding);
    }

    @Override
    public void setMuteInput(boolean mute_input) {
        this.delegate.setMuteInput(mute_input);
    }

    @Override
    public void setMuteOutput(boolean muted) {
        this.delegate.setMuteOutput(muted);
    }

    @Override
    public boolean setNumInputChannels(int new_channels) {
        // Always returns true and never calls the delegate, so only the reported count changes.
        this.numInputChannels = new_channels;
        return true;
    }

    @Override
    public boolean setNumOutputChannels(int new_channels) {
        return this.delegate.setNumOutputChannels(new_channels);
    }

    @Override
    public boolean setOutputEncoding(int new_encoding) {
        return this.delegate.setOutputEncoding(new_encoding);
    }

    @Override
    public boolean setSampleRate(int new_rate) {
        return this.delegate.setSampleRate(new_rate);
    }

    @Override
    public boolean setVol(float vol) {
        return this.delegate.setVol(vol);
    }
}
