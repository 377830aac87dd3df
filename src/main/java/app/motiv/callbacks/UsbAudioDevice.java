/*
 * Wraps an AudioDevice that sits on an Android UsbDevice. The constructor opens a connection
 * through UsbManager and, for most devices, counts input channels by walking the raw USB
 * descriptors. Identity and USB handles come from the UsbDevice, gain reads and writes go to the
 * application's AppServices bridge, and everything else forwards to the delegate. close releases
 * the connection before closing the delegate.
 */
package app.motiv.callbacks;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.usbaudiolib.AudioDevice;
import dsp.AppServices;
import checks.CollectionChecks;

public class UsbAudioDevice implements AudioDevice {
    public final AudioDevice delegate;
    /**
     * Defaults to 1 and stays 1 when the connection fails to open or no input terminal is found.
     */
    public int numInputChannels;
    public final UsbDeviceConnection usbConnection;
    public final UsbDevice usbDevice;
    /**
     * Taken from the application's deviceBridge. This bridge, not the delegate, is the source of
     * gain values.
     */
    public final AppServices gainSettings;

    public UsbAudioDevice(AudioDevice delegate, UsbDevice usb_device) {
        byte num_in_ch = 1;
        this.numInputChannels = 1;
        // Requires MotivApplication.appContext to be set, and its application context must be a
        // MotivApplication for the cast at the end to succeed.
        Context context = MotivApplication.appContext.getApplicationContext();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.delegate = delegate;
        this.usbDevice = usb_device;
        // openDevice returns null when the device cannot be opened. That leaves usbConnection null
        // and the channel count at its default.
        this.usbConnection = manager.openDevice(usb_device);
        if (this.usbConnection != null) {
            int prod_id = getProdId();
            // Scanning is skipped for the listed vendor and product ids, so those devices keep one
            // channel.
            if (getVendId() != 5357 || (prod_id != 4096 && prod_id != 4098 && prod_id != 4099 && prod_id != 4114)) {
                // Read the channel count from the first audio-control interface's input terminal descriptor.
                byte[] descriptors = this.usbConnection.getRawDescriptors();
                if (descriptors != null && descriptors.length != 0) {
                    byte len;
                    // Each descriptor starts with its length byte, so i advances by that length. A
                    // zero or negative length stops the walk instead of looping forever.
                    for (int i = 0; i + 1 < descriptors.length; i += len) {
                        len = descriptors[i];
                        if (len <= 0) {
                            break;
                        }
                        byte desc_type = descriptors[i + 1];
                        // In the USB descriptor layout, type 4 is an interface descriptor. Bytes 5
                        // and 6 must both be 1 for the walk to inspect the descriptors that
                        // follow.
                        if (desc_type == 4) {
                            if (i + 6 >= descriptors.length) {
                                break;
                            }
                            byte subclass = descriptors[i + 5];
                            byte protocol = descriptors[i + 6];
                            if (subclass == 1 && protocol == 1) {
                                int j = i + len;
                                // The inner walk starts after the matched interface descriptor and
                                // stops at the next interface descriptor, which is type 4.
                                while (j + 2 < descriptors.length) {
                                    byte desc_type2 = descriptors[j + 1];
                                    byte desc_subtype = descriptors[j + 2];
                                    if (desc_type2 == 4) {
                                        break;
                                    }
                                    // Type 36 with subtype 2 is a class-specific input terminal,
                                    // and its byte 7 holds the channel count. For example, a
                                    // terminal whose byte 7 is 2 gives two input channels.
                                    if (desc_type2 == 36 && desc_subtype == 2) {
                                        if (j + 7 < descriptors.length) {
                                            num_in_ch = descriptors[j + 7];
                                        }
                                        break;
                                    }
                                    if (descriptors[j] <= 0) {
                                        break;
                                    }
                                    j += descriptors[j];
                                }
                                // The outer walk ends at the first matching interface, whether or
                                // not a terminal was found.
                                break;
                            }
                        }
                    }
                }
            }
            this.numInputChannels = num_in_ch;
        }
        this.gainSettings = ((MotivApplication) context).deviceBridge;
    }

    @Override
    public void close() {
        // The connection is closed only if it was opened, but the delegate is always closed.
        if (this.usbConnection != null) {
            this.usbConnection.close();
        }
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

    /**
     * Gain value and limits come from gainSettings, so the delegate's hardware gain is not read.
     */
    @Override
    public float getGain() {
        return this.gainSettings.getGain();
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
        return this.gainSettings.getMaxGain();
    }

    @Override
    public float getMaxVol() {
        return this.delegate.getMaxVol();
    }

    @Override
    public float getMinGain() {
        return this.gainSettings.getMinGain();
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

    @Override
    public int getNumInputChannels() {
        // Uses the delegate's count when CollectionChecks.isEnabled() is true, and otherwise the
        // count scanned in the constructor.
        if (CollectionChecks.isEnabled()) {
            return this.delegate.getNumInputChannels();
        }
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
     * Ids, names and vendor come from the UsbDevice itself, so AudioDeviceManager.deviceKey uses
     * the hardware's ids.
     */
    @Override
    public int getProdId() {
        return this.usbDevice.getProductId();
    }

    @Override
    public String getProductName() {
        return this.usbDevice.getProductName();
    }

    @Override
    public int getSampleRate() {
        return this.delegate.getSampleRate();
    }

    @Override
    public int[] getSampleRates() {
        return this.delegate.getSampleRates();
    }

    @Override
    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }

    @Override
    public UsbDeviceConnection getUsbDeviceConnection() {
        return this.usbConnection;
    }

    @Override
    public int getVendId() {
        return this.usbDevice.getVendorId();
    }

    @Override
    public String getVendorName() {
        return this.usbDevice.getManufacturerName();
    }

    @Override
    public float getVol() {
        return this.delegate.getVol();
    }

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

    /**
     * Returning true makes MicLabelUpdater show getProductName, which is the UsbDevice's product
     * name.
     */
    @Override
    public boolean isUsb() {
        return true;
    }

    @Override
    public void setBufferSize(int buffer_size) {
        this.delegate.setBufferSize(buffer_size);
    }

    @Override
    public boolean setGain(float gain) {
        // Writes go only to gainSettings and always report success.
        this.gainSettings.setGain(gain);
        return true;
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
    public void setMuteInput(boolean mute_in) {
        this.delegate.setMuteInput(mute_in);
    }

    @Override
    public void setMuteOutput(boolean muted) {
        this.delegate.setMuteOutput(muted);
    }

    @Override
    public boolean setNumInputChannels(int new_channels) {
        // Forwards to the delegate and does not update numInputChannels, the field
        // getNumInputChannels may return.
        return this.delegate.setNumInputChannels(new_channels);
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
