/*
 * Lets the screens show and edit a model without a connection. Feature, mode-name and gain-range
 * questions go to an unopened protocol of that model; all other getters read a field of this
 * object. Each setter stores its value in a field, then calls the matching DspListener method on
 * every registered listener while holding the listener set's lock. The subclasses shown differ
 * only in the product id they pass. No setter reaches the protocol, so edits live only as long as
 * this object.
 */
package engine;

import java.util.HashSet;

import model.DeviceModels;

import device.DeviceInterface;
import dsp.AppServices;
import dsp.DspListener;
import services.AppServicesImpl;

/**
 * A microphone shown in preview, with no device behind it. It has the features, mode names and
 * gain range of its model's protocol, starts from neutral settings (mode 1, lowest gain, flat EQ,
 * everything off) and keeps what it is set to, reporting each change to its listeners at once.
 */
public abstract class PreviewProfile implements DeviceInterface {
    /**
     * Paired with DeviceModels.VENDOR_ID by getVendorId; it also picked the protocol in the
     * constructor.
     */
    public final int productId;
    /**
     * The model's protocol, never opened: it answers the feature, name and gain range questions.
     */
    public final AppServices.DspControl model;
    /**
     * Guarded by synchronizing on the set itself.
     */
    public final HashSet<DspListener> listeners = new HashSet<DspListener>();

    /**
     * Mode 1 is the neutral start; setMode stores any int without checking it against the names
     * getInputName knows.
     */
    public int mode = 1;
    /**
     * Starts at the model's lowest gain, which the constructor reads; setGain stores any value,
     * even one outside getMinGain..getMaxGain.
     */
    public float gain;
    /**
     * 50 is the middle of the 0..100 range given in DeviceInterface; setMonitorMix stores any int
     * without clamping.
     */
    public int monitorMix = 50;
    public AppServices.Switch2 limiter = AppServices.Switch2.OFF;
    public AppServices.Switch2 compressorEnabled = AppServices.Switch2.OFF;
    public AppServices.CompressorMode compressor = AppServices.CompressorMode.OFF;
    public AppServices.BoostLevel boost = AppServices.BoostLevel.BOOST_0DB;
    /**
     * Entry band - 1 holds band 1..5, so band 1 is index 0 and band 5 index 4; the array is final
     * but its entries change through setEqBand.
     */
    public final AppServices.EqBandType[] eqLevels = {
        AppServices.EqBandType.PLUS_0DB,
        AppServices.EqBandType.PLUS_0DB,
        AppServices.EqBandType.PLUS_0DB,
        AppServices.EqBandType.PLUS_0DB,
        AppServices.EqBandType.PLUS_0DB
    };
    public AppServices.EqMode sm7Eq = AppServices.EqMode.EQ_OFF;
    public AppServices.StereoMode stereoMode = AppServices.StereoMode.LR_STEREO;
    public AppServices.StereoWidth stereoWidth = AppServices.StereoWidth.WIDTH_0_DEG;
    public AppServices.Switch2 stereoSwap = AppServices.Switch2.OFF;
    public AppServices.HpfFrequency hpf = AppServices.HpfFrequency.HPF_OFF;
    public AppServices.Switch2 lock = AppServices.Switch2.OFF;
    public AppServices.Switch2 dimming = AppServices.Switch2.OFF;
    public AppServices.Switch2 metering = AppServices.Switch2.OFF;

    /**
     * The protocol must be created before gain is set, since the starting gain is read from it.
     */
    public PreviewProfile(DspListener listener, int productId) {
        this.productId = productId;
        this.model = AppServicesImpl.createProtocol(DeviceModels.VENDOR_ID, productId);
        this.gain = model.getMinGain();
        // The first listener is added without the lock, because no other thread can hold this
        // object while it is still being constructed.
        listeners.add(listener);
    }

    @Override
    public boolean hasFeature(AppServices.Feature feature) {
        // Delegating to the model's protocol makes the preview offer the same controls the
        // connected microphone would.
        return model.hasFeature(feature);
    }

    @Override
    public int getVendorId() {
        return DeviceModels.VENDOR_ID;
    }

    @Override
    public int getProductId() {
        return productId;
    }

    @Override
    public String getInputName(int mode) {
        return model.getInputName(mode);
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        // Stored before the listeners run, so a listener that calls getMode from inside
        // onDspModeChanged already sees the new mode; each setter below follows this order.
        this.mode = mode;
        // The lock keeps addListener and removeListener on other threads from changing the set
        // during this loop. The callbacks run with it held, so a callback must not add or remove a
        // listener, because that would change the set while this loop iterates it.
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onDspModeChanged(mode);
            }
        }
    }

    @Override
    public float getMinGain() {
        return model.getMinGain();
    }

    @Override
    public float getMaxGain() {
        return model.getMaxGain();
    }

    @Override
    public float getGain() {
        return gain;
    }

    @Override
    public void setGain(float gain) {
        // No clamping here, so a value from a slider outside the model's range is kept and
        // reported as given.
        this.gain = gain;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onGainChanged(gain);
            }
        }
    }

    @Override
    public AppServices.Switch2 getLimiter() {
        return limiter;
    }

    @Override
    public void setLimiter(AppServices.Switch2 state) {
        limiter = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onLimiterChanged(state);
            }
        }
    }

    @Override
    public AppServices.Switch2 getCompressorState() {
        return compressorEnabled;
    }

    @Override
    public void setCompressorEnabled(AppServices.Switch2 state) {
        compressorEnabled = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onCompressorEnabledChanged(state);
            }
        }
    }

    @Override
    public AppServices.CompressorMode getCompressor() {
        return compressor;
    }

    @Override
    public void setCompressor(AppServices.CompressorMode mode) {
        compressor = mode;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onCompressorModeChanged(mode);
            }
        }
    }

    @Override
    public AppServices.BoostLevel getBoost() {
        return boost;
    }

    @Override
    public void setBoost(AppServices.BoostLevel level) {
        boost = level;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onBoostLevelChanged(level);
            }
        }
    }

    /**
     * @param band 1..5; any other band is UNKNOWN
     */
    @Override
    public AppServices.EqBandType getEqLevel(int band) {
        // Band 3 reads eqLevels[2]; band 0 or 6 gives UNKNOWN instead of an out-of-range index.
        return 1 <= band && band <= 5 ? eqLevels[band - 1] : AppServices.EqBandType.UNKNOWN;
    }

    /**
     * @param band 1..5; any other band is ignored
     */
    @Override
    public void setEqBand(int band, AppServices.EqBandType level) {
        // A band outside 1..5 changes nothing and notifies no one.
        if (1 <= band && band <= 5) {
            eqLevels[band - 1] = level;
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onEqBandChanged(band, level);
                }
            }
        }
    }

    /**
     * Reports the mute as the microphone would: true as a bypass that is on.
     */
    @Override
    public void refreshEq(boolean mute) {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                // Only the notification happens: no field changes and no EQ level is rewritten, so
                // true reports a bypass that is ON and false reports one that is OFF.
                l.onBypassChanged(mute ? AppServices.Switch2.ON : AppServices.Switch2.OFF);
            }
        }
    }

    @Override
    public AppServices.EqMode getSm7Eq() {
        return sm7Eq;
    }

    @Override
    public void setEqMode(AppServices.EqMode mode) {
        sm7Eq = mode;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onSm7EqChanged(mode);
            }
        }
    }

    @Override
    public AppServices.StereoMode getStereoMode() {
        return stereoMode;
    }

    @Override
    public void setStereoMode(AppServices.StereoMode mode) {
        stereoMode = mode;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoModeChanged(mode);
            }
        }
    }

    @Override
    public AppServices.StereoWidth getStereoWidth() {
        return stereoWidth;
    }

    @Override
    public void setStereoWidth(AppServices.StereoWidth width) {
        stereoWidth = width;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoWidthChanged(width);
            }
        }
    }

    @Override
    public AppServices.Switch2 getStereoSwap() {
        return stereoSwap;
    }

    @Override
    public void setStereoSwap(AppServices.Switch2 state) {
        stereoSwap = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoSwapChanged(state);
            }
        }
    }

    @Override
    public AppServices.HpfFrequency getHpf() {
        return hpf;
    }

    @Override
    public void setHpf(AppServices.HpfFrequency frequency) {
        hpf = frequency;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onHpfFrequencyChanged(frequency);
            }
        }
    }

    @Override
    public int getMonitorMix() {
        return monitorMix;
    }

    @Override
    public void setMonitorMix(int mix) {
        // No check against 0..100, so for example 150 is stored and sent to the listeners
        // unchanged.
        monitorMix = mix;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onMonitorMixChanged(mix);
            }
        }
    }

    @Override
    public AppServices.Switch2 getLock() {
        return lock;
    }

    @Override
    public void setLock(AppServices.Switch2 state) {
        lock = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onLockChanged(state);
            }
        }
    }

    @Override
    public AppServices.Switch2 getDimming() {
        return dimming;
    }

    @Override
    public void setDimming(AppServices.Switch2 state) {
        dimming = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onDimmingChanged(state);
            }
        }
    }

    @Override
    public AppServices.Switch2 getMetering() {
        return metering;
    }

    @Override
    public void setMetering(AppServices.Switch2 state) {
        metering = state;
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onMeteringChanged(state);
            }
        }
    }

    @Override
    public AppServices.AlcMode getAlc() {
        // DeviceInterface has no setter for ALC, de-esser or bass tamer, so a preview always
        // reports these three as off.
        return AppServices.AlcMode.ALC_OFF;
    }

    @Override
    public AppServices.Switch2 getDeesser() {
        return AppServices.Switch2.OFF;
    }

    @Override
    public AppServices.Switch2 getBassTamer() {
        return AppServices.Switch2.OFF;
    }

    /**
     * A preview has no firmware, so the versions, serial number and interface id are empty.
     */
    @Override
    public String getFirmwareVersion() {
        return "";
    }

    @Override
    public String getDspVersion() {
        return "";
    }

    @Override
    public String getPackageVersion() {
        return "";
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public String getInterfaceId() {
        return "";
    }

    @Override
    public void addListener(DspListener listener) {
        synchronized (listeners) {
            // Being a HashSet, adding a listener that is already registered changes nothing, so
            // the listener is still called once per change.
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(DspListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added does nothing.
            listeners.remove(listener);
        }
    }
}
