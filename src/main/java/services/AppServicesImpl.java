/*
 * Data and control pass through connectedDevice. connect builds a protocol from the USB ids, gives
 * it the listeners already registered, publishes it and then opens it. reset puts a NullMixerState
 * in its place before closing the old one. addListener and removeListener change both the kept set
 * and the current protocol, so a listener stays registered across reconnects. Every getter and
 * setter reads connectedDevice when it is called, so each call reaches whichever protocol is
 * current at that moment.
 */
package services;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.HashSet;

import dsp.AdvancedMviParams;
import dsp.AppServices;
import dsp.DspListener;
import dsp.MviParams;
import dsp.NullMixerState;
import dsp.PlainAudioDevice;
import dsp.Sm7Protocol;
import dsp.UsbAudioDevice;
import model.DeviceModels;

/**
 * Picks the protocol for the connected model by vendor and product id and passes every call on to
 * it. A device that is none of the microphones gets a NullMixerState. Listeners are kept here and
 * handed to each protocol that connects.
 */
public class AppServicesImpl extends AppServices {
    /**
     * Guarded by synchronizing on the set itself.
     */
    public final HashSet<DspListener> listeners = new HashSet<DspListener>();

    /**
     * @return a new, unopened protocol for the model
     */
    public static DspControl createProtocol(int vendorId, int productId) {
        // Each check matches one exact vendor and product pair, so at most one branch fits and
        // their order does not change the result. For example, vendor 5357 with product 4114 gives
        // an Sm7Protocol and product 4096 gives a UsbAudioDevice; any other vendor falls through
        // to a NullMixerState.
        if (DeviceModels.isMv7(vendorId, productId)) {
            return new Sm7Protocol();
        } else if (DeviceModels.isMv88Plus(vendorId, productId)) {
            return new MviParams();
        } else if (DeviceModels.isMvi(vendorId, productId)) {
            return new AdvancedMviParams();
        } else if (DeviceModels.isMv5(vendorId, productId)) {
            return new UsbAudioDevice();
        } else if (DeviceModels.isMv51(vendorId, productId)) {
            return new PlainAudioDevice();
        }
        return new NullMixerState();
    }

    @Override
    public void connect(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        // Every branch of createProtocol returns a new object, so control is never null here.
        DspControl control = createProtocol(device.getVendorId(), device.getProductId());
        // The set is locked while it is copied, so an addListener or removeListener on another
        // thread cannot change it in the middle of the loop.
        synchronized (listeners) {
            for (DspListener l : listeners) {
                control.addListener(l);
            }
        }
        // Set before open, so listeners called from open already reach the new protocol.
        connectedDevice = control;
        // If open throws an IOException, the exception reaches the caller and connectedDevice
        // already refers to the new protocol.
        control.open(device, connection);
    }

    @Override
    public void reset() {
        // The old protocol is read into a local first and the field is replaced before close runs,
        // so calls made during close reach the NullMixerState.
        DspControl control = connectedDevice;
        connectedDevice = new NullMixerState();
        control.close();
    }

    @Override
    public void shutdown() {
        // Shutdown does nothing more than reset.
        reset();
    }

    @Override
    public void addListener(DspListener listener) {
        // The set holds the listener for protocols that connect later. The call after it registers
        // the listener on the protocol that is current now.
        synchronized (listeners) {
            listeners.add(listener);
        }
        connectedDevice.addListener(listener);
    }

    @Override
    public void removeListener(DspListener listener) {
        // Once the listener is out of the set, later connects no longer hand it on.
        synchronized (listeners) {
            listeners.remove(listener);
        }
        connectedDevice.removeListener(listener);
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // The answer comes from the current protocol, so it can change after connect or reset.
        return connectedDevice.hasFeature(feature);
    }

    @Override
    public int getVendorId() {
        return connectedDevice.getVendorId();
    }

    @Override
    public int getProductId() {
        return connectedDevice.getProductId();
    }

    @Override
    public String getInputName(int mode) {
        return connectedDevice.getInputName(mode);
    }

    @Override
    public int getMode() {
        return connectedDevice.getMode();
    }

    @Override
    public void setMode(int mode) {
        // Only the current protocol gets the mode. connect copies listeners but no settings, so a
        // protocol created later starts without it.
        connectedDevice.setMode(mode);
    }

    @Override
    public float getMinGain() {
        return connectedDevice.getMinGain();
    }

    @Override
    public float getMaxGain() {
        return connectedDevice.getMaxGain();
    }

    @Override
    public float getGain() {
        return connectedDevice.getGain();
    }

    @Override
    public void setGain(float gain) {
        // The gain range comes from the same protocol through getMinGain and getMaxGain. The value
        // is passed on without being clamped here.
        connectedDevice.setGain(gain);
    }

    @Override
    public Switch2 getLimiter() {
        return connectedDevice.getLimiter();
    }

    @Override
    public void setLimiter(Switch2 state) {
        connectedDevice.setLimiter(state);
    }

    @Override
    public Switch2 getCompressorState() {
        return connectedDevice.getCompressorState();
    }

    @Override
    public void setCompressorEnabled(Switch2 state) {
        connectedDevice.setCompressorEnabled(state);
    }

    @Override
    public CompressorMode getCompressor() {
        return connectedDevice.getCompressor();
    }

    @Override
    public void setCompressor(CompressorMode mode) {
        connectedDevice.setCompressor(mode);
    }

    @Override
    public BoostLevel getBoost() {
        return connectedDevice.getBoost();
    }

    @Override
    public void setBoost(BoostLevel level) {
        connectedDevice.setBoost(level);
    }

    @Override
    public EqBandType getEqLevel(int band) {
        return connectedDevice.getEqLevel(band);
    }

    @Override
    public void setEqBand(int band, EqBandType level) {
        connectedDevice.setEqBand(band, level);
    }

    /**
     * The mute flag goes unchanged to the current protocol's refreshEq.
     */
    @Override
    public void refreshEq(boolean mute) {
        connectedDevice.refreshEq(mute);
    }

    @Override
    public EqMode getSm7Eq() {
        return connectedDevice.getSm7Eq();
    }

    @Override
    public void setEqMode(EqMode mode) {
        connectedDevice.setEqMode(mode);
    }

    @Override
    public StereoMode getStereoMode() {
        return connectedDevice.getStereoMode();
    }

    @Override
    public void setStereoMode(StereoMode mode) {
        connectedDevice.setStereoMode(mode);
    }

    @Override
    public StereoWidth getStereoWidth() {
        return connectedDevice.getStereoWidth();
    }

    @Override
    public void setStereoWidth(StereoWidth width) {
        connectedDevice.setStereoWidth(width);
    }

    @Override
    public Switch2 getStereoSwap() {
        return connectedDevice.getStereoSwap();
    }

    @Override
    public void setStereoSwap(Switch2 state) {
        connectedDevice.setStereoSwap(state);
    }

    @Override
    public HpfFrequency getHpf() {
        return connectedDevice.getHpf();
    }

    @Override
    public void setHpf(HpfFrequency frequency) {
        connectedDevice.setHpf(frequency);
    }

    @Override
    public int getMonitorMix() {
        return connectedDevice.getMonitorMix();
    }

    @Override
    public void setMonitorMix(int mix) {
        connectedDevice.setMonitorMix(mix);
    }

    @Override
    public Switch2 getLock() {
        return connectedDevice.getLock();
    }

    @Override
    public void setLock(Switch2 state) {
        connectedDevice.setLock(state);
    }

    @Override
    public Switch2 getDimming() {
        return connectedDevice.getDimming();
    }

    @Override
    public void setDimming(Switch2 state) {
        connectedDevice.setDimming(state);
    }

    @Override
    public Switch2 getMetering() {
        return connectedDevice.getMetering();
    }

    @Override
    public void setMetering(Switch2 state) {
        connectedDevice.setMetering(state);
    }

    /**
     * This class only reads auto level, de-esser and bass tamer. It has no setters for them.
     */
    @Override
    public AlcMode getAlc() {
        return connectedDevice.getAlc();
    }

    @Override
    public Switch2 getDeesser() {
        return connectedDevice.getDeesser();
    }

    @Override
    public Switch2 getBassTamer() {
        return connectedDevice.getBassTamer();
    }

    /**
     * The version strings, serial number and interface id are what the current protocol reports.
     * After reset, that protocol is the NullMixerState.
     */
    @Override
    public String getFirmwareVersion() {
        return connectedDevice.getFirmwareVersion();
    }

    @Override
    public String getDspVersion() {
        return connectedDevice.getDspVersion();
    }

    @Override
    public String getPackageVersion() {
        return connectedDevice.getPackageVersion();
    }

    @Override
    public String getSerialNumber() {
        return connectedDevice.getSerialNumber();
    }

    @Override
    public String getInterfaceId() {
        return connectedDevice.getInterfaceId();
    }
}
