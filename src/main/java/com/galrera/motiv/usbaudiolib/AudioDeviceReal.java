/*
 * Wraps a native audio device identified by a nonzero handle, forwarding most queries and settings
 * to a native method that takes that handle as its first argument. The constructor sets the
 * handle, close clears it to 0 and isOpen reads it, so the handle is the only open/closed state.
 * Buffer size and the gain listener are kept in Java fields instead of being passed to native
 * code. The device always reports itself as built-in, never as USB, and has no USB device or
 * connection.
 */
package com.galrera.motiv.usbaudiolib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.security.InvalidParameterException;

/**
 * A class that represents the built-in audio device, accessed through a
 *  native handle.
 *
 */
class AudioDeviceReal implements AudioDevice {
  static {
    // Loads the native library when the class is initialized, before any native method here can
    // run.
    AudioManager.loadLibrary();
  }

  public AudioDeviceReal(long h) {
    // Zero is reserved to mean closed (see isOpen), so a new device must start with a live handle.
    if (h == 0) throw new InvalidParameterException("Parameter 'handle' cannot be zero");
    handle = h;
    try {
      // Hands this object to the native side as its gain listener; a failure is only logged and
      // construction still completes.
      AudioDevice_set_gain_listener(handle, this);
    } catch (Exception e) {
      Log.e(getClass().getSimpleName(), "Error on setting gain listener", e);
    }
    // Default buffer size in samples, held only in Java; no native call here receives it.
    nSamples = 2048;
  }

  private long handle;
  /**
   * Set by setGainListener and read by gainChanged; null means no listener.
   */
  private GainListener m_l;

  private int nSamples;

  //
  // public methods
  //

  public final long getHandle(){ return handle; }

  /**
   * Close the audio device.
   *
   * <p>Call this method if the <code>UsbDevice</code> is removed,
   * need to free up the handle or the <code>AudioDevice</code> needs
   * to be changed.
   */
  public void close() {
    // Frees the native object first, then zeroes the handle so that isOpen reports false from then
    // on.
    AudioDevice_delete(handle);
    handle = 0;
  }

  public boolean isOpen() {
    return handle != 0;
  }

  /**
   * Returns <code>UsbDevice</code> if the <code>AudioDevice</code>
   * represents a USB audio device. <code>null</code> if not an USB audio
   * device.
   */
  public UsbDevice getUsbDevice() {
    // Always null, since this class represents only the built-in device.
    return null;
  }

  /**
   * Used to determine if the <code>AudioDevice</code> represents the built-in
   *  microphone/speaker.
   *
   * @return true if the built-in speaker, false if attached USB audio device.
   */
  public boolean isBuiltIn() {
    return true;
  }

  /**
   * Used to determine if the <code>AudioDevice</code> represents any USB audio
   * device.
   *
   * @return true if any USB audio device, false for built-in speaker.
   */
  public boolean isUsb() {
    return false;
  }

  public UsbDeviceConnection getUsbDeviceConnection() {
    return null;
  }

  public String getProductName() {
    return AudioDevice_get_product_name(handle);
  }

  public String getVendorName() {
    return AudioDevice_get_vendor_name(handle);
  }

  public int getVendId() {
    return AudioDevice_get_vendor_id(handle);
  }

  public int getProdId() {
    return AudioDevice_get_product_id(handle);
  }

  public boolean isPlaying() {
    return AudioDevice_is_playing(handle);
  }

  public boolean isRecording() {
    return AudioDevice_is_recording(handle);
  }

  /**
   * Stored without a range check or native call, so any value, zero or negative included, is kept
   * as given.
   */
  public void setBufferSize(int nSamples) { this.nSamples = nSamples; }

  public int getBufferSize() { return nSamples; }

  public int[] getInputEncodings() {
    // The native side names encodings resolutions; getInputEncoding and setInputEncoding use the
    // matching single-value calls.
    return AudioDevice_get_input_resolutions(handle);
  }

  public int[] getOutputEncodings() {
    return AudioDevice_get_output_resolutions(handle);
  }

  public int[] getSampleRates() {
    return AudioDevice_get_sample_rates(handle);
  }

  public boolean setSampleRate(int v){
    return AudioDevice_set_sample_rate(handle, v);
  }

  public int getSampleRate(){
    return  AudioDevice_get_sample_rate(handle);
  }

  public int getNumInputChannels() {
    return AudioDevice_get_input_n_channels(handle);
  }

  public int getNumOutputChannels() {
    return AudioDevice_get_output_n_channels(handle);
  }

  public boolean setNumInputChannels(int nChannels) {
    return AudioDevice_set_input_n_channels(handle, nChannels);
  }

  public boolean setNumOutputChannels(int nChannels) {
    return AudioDevice_set_output_n_channels(handle, nChannels);
  }

  public int getInputEncoding() {
    return AudioDevice_get_input_resolution(handle);
  }

  public int getOutputEncoding() {
    return AudioDevice_get_output_resolution(handle);
  }

  public boolean setInputEncoding(int newRes) {
    return AudioDevice_set_input_resolution(handle, newRes);
  }

  public boolean setOutputEncoding(int newRes) {
    return AudioDevice_set_output_resolution(handle, newRes);
  }

  public float getMinVol(){
    return AudioDevice_get_min_vol(handle);
  }

  public float getMaxVol(){
    return AudioDevice_get_max_vol(handle);
  }

  public float getVol(){
    return AudioDevice_get_vol(handle);
  }

  public boolean setVol(float val){
    return AudioDevice_set_vol(handle, val);
  }

  public float getMinGain(){
    return AudioDevice_get_min_gain(handle);
  }

  public float getMaxGain(){
    return AudioDevice_get_max_gain(handle);
  }

  public float getGain(){
    return AudioDevice_get_gain(handle);
  }

  public boolean setGain(float val){
    return AudioDevice_set_gain(handle, val);
  }

  public boolean getMuteInput(){
    // Input mute maps to the native mute call, while output mute uses the separate out_mute calls
    // below.
    return AudioDevice_get_mute(handle);
  }

  public void setMuteInput(boolean val){
    AudioDevice_set_mute(handle, val);
  }

  public boolean getMuteOutput(){
    return AudioDevice_get_out_mute(handle);
  }

  public void setMuteOutput(boolean val){
    AudioDevice_set_out_mute(handle, val);
  }

  public void setGainListener(GainListener l){
    // Replaces any earlier listener; passing null turns notifications off in gainChanged.
    m_l = l;
  }

  public void gainChanged(){
    // Does nothing when no listener has been set.
    if(m_l != null) m_l.gainChanged();
  }


//////
////// native part of the class
//////

  private native void AudioDevice_delete(long handle);
  private native int[] AudioDevice_get_input_resolutions(long handle);
  private native int[] AudioDevice_get_output_resolutions(long handle);
  private native int[] AudioDevice_get_sample_rates(long handle);
  private native float AudioDevice_get_max_vol(long handle);
  private native float AudioDevice_get_min_vol(long handle);
  private native float AudioDevice_get_vol(long handle);
  private native boolean AudioDevice_set_vol(long handle, float val);
  private native float AudioDevice_get_max_gain(long handle);
  private native float AudioDevice_get_min_gain(long handle);
  private native int AudioDevice_get_input_resolution(long handle);
  private native int AudioDevice_get_output_resolution(long handle);
  private native boolean AudioDevice_set_input_resolution(long handle, int newRes);
  private native boolean AudioDevice_set_output_resolution(long handle, int newRes);
  private native float AudioDevice_get_gain(long handle);
  private native boolean AudioDevice_set_gain(long handle, float val);
  private native boolean AudioDevice_get_mute(long handle);
  private native void AudioDevice_set_mute(long handle, boolean val);
  private native boolean AudioDevice_get_out_mute(long handle);
  private native void AudioDevice_set_out_mute(long handle, boolean val);

  private native int AudioDevice_get_sample_rate(long handle);

  private native boolean AudioDevice_set_sample_rate(long handle, int v);

  private native int AudioDevice_get_input_n_channels(long handle);
  private native boolean AudioDevice_set_input_n_channels(long handle, int nChannels);

  private native int AudioDevice_get_output_n_channels(long handle);
  private native boolean AudioDevice_set_output_n_channels(long handle, int nChannels);

  private native boolean AudioDevice_is_playing(long handle);

  private native boolean AudioDevice_is_recording(long handle);

  /**
   * Declared with Object so that the constructor can pass this device instance itself.
   */
  private native void AudioDevice_set_gain_listener(long handle, Object l);

  private native String AudioDevice_get_product_name(long handle);
  private native String AudioDevice_get_vendor_name(long handle);
  private native int AudioDevice_get_vendor_id(long handle);
  private native int AudioDevice_get_product_id(long handle);

  /**
   * Maps a product id to a fixed display name; an id not listed falls back to a generic name
   * instead of null.
   */
  public static String getShureProductName(int pid) {
    switch(pid) {
      case 0x1000:
        return "Shure MV5";
      case 0x1002:
        return "Shure MV51";
      case 0x1003:
        return "Shure MVi";
      default:
        return "Shure USB mic.";
    }
  }
}
