package com.galrera.motiv.usbaudiolib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * A delegate class to wrap a <code>AudioDevice</code> object in order to make
 *  mutable.
 */
class AudioDeviceDelegate implements AudioDevice {

  /**
   * Never null: constructors and close substitute the shared null device, so every forwarding
   * method below calls it without a check.
   */
  private AudioDevice currentDevice;

  /**
   * Create a <code>AudioDeviceDelegate</code> to wrap a
   * <code>AudioDeviceNull</code> device.
   */
  public AudioDeviceDelegate() {
    // Starts wrapping the null device, so getters return its defaults until a real device is
    // supplied.
    currentDevice = AudioDeviceNull.getInstance();
    // The manager tracks this wrapper, not the wrapped device; close removes it again.
    AudioManager.getInstance().addAudioDevice(this);
  }

  /**
   * Create a <code>AudioDeviceDelegate</code> to wrap any type
   * of object that implements <code>AudioDevice</code>.
   *
   * @param d the audio device to wrap.
   */
  public AudioDeviceDelegate(AudioDevice d) {
    // A null argument falls back to the null device instead of storing null.
    if(d != null) {
      currentDevice = d;
    } else {
      currentDevice = AudioDeviceNull.getInstance();
    }
    AudioManager.getInstance().addAudioDevice(this);
  }

  @Override
  /**
   * Close the audio device.
   *
   * <p>Call this method if the <code>UsbDevice</code> is removed,
   * need to free up the handle or the <code>AudioDevice</code> needs
   * to be changed.
   *
   * <br>Calling close will also close any devices that this class
   * delegates to, removing them from the internal list as well as
   * stopping any playing or recording buffers in the
   * <code>AudioManager</code> from using the old device.
   */
  public void close() {
    // Transfers stop first so no playing or recording buffer uses the device while it is being
    // closed.
    AudioManager.getInstance().stopAllTransfers(this);
    currentDevice.close();
    // After the swap every call becomes a no-op or a default (isOpen false, handle 0), and a
    // second close closes only the null device.
    currentDevice = AudioDeviceNull.getInstance();
    // Unregistered last, after the old device can no longer be reached through this wrapper.
    AudioManager.getInstance().removeAudioDevice(this);
  }

  @Override
  public void gainChanged() {
    // Every method below forwards to whichever device is current, so results change once close has
    // swapped in the null device.
    currentDevice.gainChanged();
  }

  @Override
  public int getBufferSize() {
    return currentDevice.getBufferSize();
  }

  @Override
  public float getGain() {
    return currentDevice.getGain();
  }

  @Override
  public long getHandle() {
    return currentDevice.getHandle();
  }

  @Override
  public int getInputEncoding() {
    return currentDevice.getInputEncoding();
  }

  @Override
  public int[] getInputEncodings() {
    return currentDevice.getInputEncodings();
  }

  @Override
  public float getMaxGain() {
    return currentDevice.getMaxGain();
  }

  @Override
  public float getMaxVol() {
    return currentDevice.getMaxVol();
  }

  @Override
  public float getMinGain() {
    return currentDevice.getMinGain();
  }

  @Override
  public float getMinVol() {
    return currentDevice.getMinVol();
  }

  @Override
  public boolean getMuteInput() {
    return currentDevice.getMuteInput();
  }

  @Override
  public boolean getMuteOutput() {
    return currentDevice.getMuteOutput();
  }

  @Override
  public int getNumInputChannels() {
    return currentDevice.getNumInputChannels();
  }

  @Override
  public int getNumOutputChannels() {
    return currentDevice.getNumOutputChannels();
  }

  @Override
  public int getOutputEncoding() {
    return currentDevice.getOutputEncoding();
  }

  @Override
  public int[] getOutputEncodings() {
    return currentDevice.getOutputEncodings();
  }

  @Override
  public int getProdId() {
    return currentDevice.getProdId();
  }

  @Override
  public String getProductName() {
    return currentDevice.getProductName();
  }

  @Override
  public int getSampleRate() {
    return currentDevice.getSampleRate();
  }

  @Override
  public int[] getSampleRates() {
    return currentDevice.getSampleRates();
  }

  @Override
  public UsbDevice getUsbDevice() {
    return currentDevice.getUsbDevice();
  }

  @Override
  public UsbDeviceConnection getUsbDeviceConnection() {
    return currentDevice.getUsbDeviceConnection();
  }

  @Override
  public int getVendId() {
    return currentDevice.getVendId();
  }

  @Override
  public String getVendorName() {
    return currentDevice.getVendorName();
  }

  @Override
  public float getVol() {
    return currentDevice.getVol();
  }

  @Override
  public boolean isBuiltIn() {
    return currentDevice.isBuiltIn();
  }

  @Override
  public boolean isOpen() {
    return currentDevice.isOpen();
  }

  @Override
  public boolean isPlaying() {
    return currentDevice.isPlaying();
  }

  @Override
  public boolean isRecording() {
    return currentDevice.isRecording();
  }

  @Override
  public boolean isUsb() {
    return currentDevice.isUsb();
  }

  @Override
  public void setBufferSize(int nSamples) {
    currentDevice.setBufferSize(nSamples);
  }

  @Override
  public boolean setGain(float val) {
    return currentDevice.setGain(val);
  }

  @Override
  public void setGainListener(GainListener l) {
    currentDevice.setGainListener(l);
  }

  @Override
  public boolean setInputEncoding(int val) {
    return currentDevice.setInputEncoding(val);
  }

  @Override
  public void setMuteInput(boolean val) {
    currentDevice.setMuteInput(val);
  }

  @Override
  public void setMuteOutput(boolean val) {
    currentDevice.setMuteOutput(val);
  }

  @Override
  public boolean setNumInputChannels(int val) {
    return currentDevice.setNumInputChannels(val);
  }

  @Override
  public boolean setNumOutputChannels(int val) {
    return currentDevice.setNumOutputChannels(val);
  }

  @Override
  public boolean setOutputEncoding(int val) {
    return currentDevice.setOutputEncoding(val);
  }

  @Override
  public boolean setSampleRate(int val) {
    return currentDevice.setSampleRate(val);
  }

  @Override
  public boolean setVol(float val) {
    return currentDevice.setVol(val);
  }
}
