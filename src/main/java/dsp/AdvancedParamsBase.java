/*
 * Bridges the app and a USB HID audio DSP. Subclasses supply the device-specific command builders,
 * response predicates and decoders, and this base class owns the connection, the worker threads
 * and a cache of the settings the device reports. open finds an interface with interrupt IN and
 * OUT endpoints, claims it, resets the cache and starts two threads: an output thread that drains
 * a command queue and an input thread that reads 64-byte reports. Commands sent through
 * enqueueCommand are dropped until a response starting with dspBooted reaches onDspBooted, which
 * then queues queries for each supported feature. Getters return the cached value at once and
 * queue a query, some only while the value is unknown. The answers arrive later on the input
 * thread, which decodes them into the cache and notifies the registered DspListener objects.
 */
package dsp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import dsp.AppServices.AlcMode;
import dsp.AppServices.AuxInputBoost;
import dsp.AppServices.BoostLevel;
import dsp.AppServices.CompressorMode;
import dsp.AppServices.EqBandType;
import dsp.AppServices.EqMode;
import dsp.AppServices.HpfFrequency;
import dsp.AppServices.StereoMode;
import dsp.AppServices.StereoWidth;
import dsp.AppServices.Switch2;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static dsp.AppServices.Switch2.OFF;
import static dsp.AppServices.Switch2.ON;
import static dsp.AppServices.Switch2.UNKNOWN;

/**
 * Default builders return null and enqueueCommand drops null commands, so a setter or query whose
 * builder a subclass does not override does nothing. Default predicates return false, so the input
 * thread does not reach a default decoder, which throws, unless a subclass overrides the predicate
 * without its decoder.
 */
public abstract class AdvancedParamsBase implements AppServices.DspControl {

    // USB/HID setup
    public UsbDeviceConnection connection;
    /**
     * open stores connection and usbDevice, and close sets usbDevice back to null; while it is
     * null, getVendorId and getProductId report -1.
     */
    public UsbDevice usbDevice;
    /**
     * open sets these to the first interface that has both an interrupt OUT and an interrupt IN
     * endpoint. outEndpoint carries the 64-byte command reports and inEndpoint the 64-byte
     * responses read by InputThread.
     */
    public UsbInterface hidInterface;
    public UsbEndpoint inEndpoint, outEndpoint;
    /**
     * The pending boot watchdog created by bootDsp. It is non-null only between bootDsp and
     * cancelBootTimer, and both read and write it under lock2.
     */
    public Timer bootTimer;

    // Thread references
    public InputThread inputThread;
    /**
     * open creates the thread references and close clears them under lock2. enqueueCommand and
     * queueCommand copy outputThread into a local, so the null check and the later queue access
     * see the same object.
     */
    public OutputThread outputThread;
    /**
     * This thread is created by onDspBooted only when shouldMonitorDevice returns true, so it can
     * stay null for a whole session.
     */
    public DeviceMonitorThread monitorThread;

    // Synchronization & state
    public final Object lock2 = new Object();
    /**
     * lock2 guards thread creation and teardown, the boot timer and reads of dspBooted. listeners
     * is a separate monitor held for each dispatch loop, so addListener and removeListener wait
     * for a running dispatch to end. Because listeners is a HashSet, a listener added twice is
     * stored once.
     */
    public final HashSet<DspListener> listeners;
    /**
     * open sets connected to true after the interface is claimed, and both queue methods require
     * it. dspBooted is false from open until the first dspBooted response, and enqueueCommand
     * requires it to be true.
     */
    public boolean connected, dspBooted;
    /**
     * -1 means unknown. getMode queries while it is -1, and applyDspMode never stores -1.
     */
    public int dspMode = -1;
    /**
     * An empty string means not yet reported. The version and interface getters and onDspBooted
     * queue a query only while the matching field is empty, and resetState empties them again on
     * open.
     */
    public String pkgVersion = "";
    public String fwVersion = "";
    public String dspVersion = "";
    public String serialNumber = "";
    public String sapSerialNumber = "";
    /**
     * null means not yet reported; getMonitorMix and notifyMonitorMix report 50 instead.
     */
    public Integer monitorMix = null;
    /**
     * gain and volume hold 0 until a response arrives and resetState sets them back to 0, so a
     * reported 0 cannot be told apart from not yet read.
     */
    public float gain = 0;
    public float volume = 0;
    /**
     * UNKNOWN marks a setting the device has not reported yet. resetState puts these markers back
     * on open, and the guarded getters queue a query while they see one.
     */
    public AppServices.Switch2 limiter = UNKNOWN, compressorEnabled = UNKNOWN;
    public AppServices.CompressorMode compressorMode = CompressorMode.UNKNOWN;
    public AppServices.BoostLevel boostLevel = BoostLevel.UNKNOWN;
    // Mono/Stereo stuff
    public AppServices.StereoMode stereoMode = StereoMode.UNKNOWN;
    public AppServices.Switch2 bypass = UNKNOWN;
    public AppServices.StereoWidth stereoWidth = StereoWidth.UNKNOWN;
    public AppServices.Switch2 stereoSwap = UNKNOWN;
    public AppServices.HpfFrequency hpfFrequency = HpfFrequency.UNKNOWN;
    public AppServices.Switch2 lock = UNKNOWN;
    public AppServices.EqMode sm7Eq = EqMode.UNKNOWN;
    /**
     * One entry per EQ band. Index 0..4 holds bands 1..5 of the public API, so band 1 is
     * eqLevels[0]; getEqLevel and applyEqBand convert between the two numberings.
     */
    public AppServices.EqBandType[] eqLevels = {
        EqBandType.UNKNOWN,
        EqBandType.UNKNOWN,
        EqBandType.UNKNOWN,
        EqBandType.UNKNOWN,
        EqBandType.UNKNOWN
    };

    public AppServices.Switch2 deesser = UNKNOWN,
        bassTamer = UNKNOWN;
    public AppServices.AuxInputBoost auxInputBoost = AppServices.AuxInputBoost.UNKNOWN;
    public AppServices.Switch2 dimming = UNKNOWN, metering = UNKNOWN;
    public AppServices.AlcMode alcMode = AlcMode.UNKNOWN;
    /**
     * An empty value means unknown. getInterfaceId and onDspBooted query while it is empty.
     */
    public String interfaceId = "";

    /**
     * Only the listener set is created here; connection, endpoints and threads are set up later by
     * open.
     */
    public AdvancedParamsBase() {
        this.listeners = new HashSet<DspListener>();
    }

    /**
     * @param feature a value of the feature code listed in AppServices.Feature enum
     */
    @Override
    public abstract boolean hasFeature(AppServices.Feature feature);

    @Override
    public float getMinGain() {
        // Both gain bounds default to 0, giving an empty range unless they are overridden.
        return 0.0f;
    }

    @Override
    public float getMaxGain() {
        return 0.0f;
    }

    public Command buildVolumeQuery() {
        return null;
    }

    /**
     * getMode, onDspBooted and DeviceMonitorThread all use this query, the last every 500 ms. A
     * null result is dropped by enqueueCommand, so polling then sends nothing.
     */
    public abstract Command buildDspModeQuery();

    public abstract Command buildCompressorModeQuery();

    public Command buildBoostLevelQuery() {
        return null; // default: do nothing
    }

    public Command buildSetBoostLevel(AppServices.BoostLevel value) {
        return null; // default: do nothing
    }

    public Command buildEqQuery(int band) {
        return null;
    }

    public Command buildSetEq(int band, AppServices.EqBandType level) {
        return null; // default: do nothing
    }

    public Command buildLockQuery() {
        return null; // default: do nothing
    }

    public Command buildSm7EqQuery() {
        return null; // default: do nothing
    }

    public Command buildStereoModeQuery() {
        return null; // default: do nothing
    }

    public Command buildStereoWidthQuery() {
        return null; // default: do nothing
    }

    public Command buildStereoSwapQuery() {
        return null; // default: do nothing
    }

    public abstract Command buildFwVersionQuery();

    public abstract Command buildDspVersionQuery();

    public Command buildPkgVersionQuery() {
        return null;
    }

    public Command buildSerialQuery() {
        return null;
    }

    public Command buildSapSerialQuery() {
        return null;
    }

    public Command buildHpfQuery() {
        return null; // default: do nothing
    }

    public Command buildMonitorMixQuery() {
        return null; // default: do nothing
    }

    /**
     * Runs on the input thread for a mode response. Example: with dspMode 2, a response decoding
     * to 2 changes nothing. One decoding to 3 stores 3, calls onDspModeChanged and tells each
     * listener 3. A decode failure is logged and leaves dspMode as it was.
     */
    public void applyDspMode(final String raw) {
        try {
            final int n = decodeDspMode(raw);
            // Skipping unchanged values keeps DeviceMonitorThread's repeated mode polls from
            // notifying listeners each time. Skipping -1 keeps the unknown marker from being
            // stored as a real mode.
            if (n == dspMode || n == -1) return;

            dspMode = n;
            // The subclass hook runs before listeners are called, so any state it changes is in
            // place when they run.
            onDspModeChanged();
            synchronized (listeners) {
                for (final DspListener l : listeners) {
                    l.onDspModeChanged(n);
                }
            }
        } catch (final DspResponseException e) {
            Log.e(
                "AdvancedParamsBase",
                "dspModeCallback(): invalid response=" + raw + ", reason: " + e.getMessage()
            );
        }
    }

    /**
     * Called on the input thread by applyDspMode, after dspMode has been updated and before
     * listeners hear of the new mode.
     */
    public abstract void onDspModeChanged();

    /**
     * Predicate and decoder pairs. InputThread asks the predicates in a fixed order and hands the
     * text to the decoder of the first one that returns true. A decoder reports malformed text by
     * throwing DspResponseException; the caller logs it and leaves the cached value unchanged.
     */
    public abstract boolean isBypassResponse(String raw);

    public abstract AppServices.Switch2 decodeBypassResponse(String raw) throws DspResponseException;

    public abstract boolean isLimiterResponse(String raw);

    public abstract AppServices.Switch2 decodeLimiterResponse(String raw) throws DspResponseException;

    public boolean isCompressorResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.Switch2 decodeCompressorResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeCompressorResponse: this method should be overriden");
    }

    public abstract boolean isCompressorModeResponse(String raw);

    public abstract AppServices.CompressorMode decodeCompressorModeResponse(String raw) throws DspResponseException;

    public boolean isVolumeResponse(String raw) {
        return false; // default: do nothing
    }

    public float decodeVolumeResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeVolumeResponse: this method should be overriden");
    }

    public boolean isEqResponse(String raw) {
        return false; // default: do nothing
    }

    public Pair<Integer, AppServices.EqBandType> decodeEqResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeEqResponse: this method should be overriden");
    }

    public boolean isBoostLevelResponse(String raw) {
        return false; // default: do nothing
    }

    public BoostLevel decodeBoostLevelResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeBoostLevelResponse: this method should be overriden");
    }

    public abstract boolean isDspModeResponse(String raw);

    /**
     * A result of -1 is ignored by applyDspMode rather than stored.
     */
    public abstract int decodeDspMode(String raw) throws DspResponseException;

    public boolean isLockResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.Switch2 decodeLockResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeLockResponse: this method should be overridden");
    }

    public boolean isSm7EqResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.EqMode decodeSm7EqResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeSm7EqResponse: this method should be overridden");
    }

    public boolean isStereoModeResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.StereoMode decodeStereoModeResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeStereoModeResponse: this method should be overriden");
    }

    public boolean isMeteringResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.Switch2 decodeMeteringResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeMeteringResponse: this method should be overridden");
    }

    public boolean isStereoWidthResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.StereoWidth decodeStereoWidthResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeStereoWidthResponse: this method should be overriden");
    }

    public boolean isStereoSwapResponse(String raw) {
        return false; // default: do nothing
    }

    public AppServices.Switch2 decodeSwapStereoResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeSwapStereoResponse: this method should be overriden");
    }

    public boolean isFwVersionResponse(String raw) {
        return false;
    }

    public String decodeFwVersionResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeFwVersionResponse: this method should be overriden");
    }

    public boolean isDspVersionResponse(String raw) {
        return false; // default: do nothing
    }

    public String decodeDspVersionResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeDspVersionResponse: this method should be overriden");
    }

    public boolean isPkgVersionResponse(String raw) {
        return false; // default: do nothing
    }

    public String decodePkgVersionResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodePkgVersionResponse: this method should be overriden");
    }

    public boolean isSerialNumberResponse(String raw) {
        return false; // default: do nothing
    }

    public String decodeSerialNumberResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeSerialNumberResponse: this method should be overriden");
    }

    public boolean isSapSerialNumberResponse(String raw) {
        return false; // default: do nothing
    }

    public String decodeSapSerialNumberResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeSapSerialNumberResponse: this method should be overriden");
    }

    /**
     * Consulted only after every other predicate has failed. Text for which it returns true is
     * dropped without the unknown-response warning.
     */
    public boolean isIgnoredResponse(final String s) {
        return false;
    }

    /**
     * Also used by refreshEq, which maps true to ON and false to OFF.
     */
    public abstract Command buildSetPower(AppServices.Switch2 v);

    public abstract Command buildSetLimiter(AppServices.Switch2 state);

    public abstract Command buildLimiterQuery();

    public Command buildCompressorQuery() {
        return null; // default: do nothing
    }

    public abstract Command buildSetCompressorMode(AppServices.CompressorMode mode);

    /**
     * Sends the cached value to each listener again without querying the device. InputThread calls
     * these right after it stores a freshly decoded version or serial number.
     */
    public void notifyFwVersion() {
        synchronized (listeners) {
            for (final DspListener l : listeners) {
                l.onFwVersionChanged(fwVersion);
            }
        }
    }

    public void notifyDspVersion() {
        synchronized (listeners) {
            for (final DspListener l : listeners) {
                l.onDspVersionChanged(dspVersion);
            }
        }
    }

    public void notifyPkgVersion() {
        synchronized (listeners) {
            for (final DspListener l : listeners) {
                l.onPkgVersionChanged(pkgVersion);
            }
        }
    }

    public void notifySerialNumber() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onSerialNumberChanged(serialNumber);
            }
        }
    }

    public void notifySapSerialNumber() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onSapSerialNumberChanged(sapSerialNumber);
            }
        }
    }

    public void notifyInterfaceId() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onInterfaceIdChanged(interfaceId);
            }
        }
    }

    // The notify methods below report a cached value as it stands, UNKNOWN or null included.
    public void notifyLimiter() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onLimiterChanged(limiter);
            }
        }
    }

    public void notifyCompressorMode() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onCompressorModeChanged(compressorMode);
            }
        }
    }

    public void notifyAlcMode() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onAlcModeChanged(alcMode);
            }
        }
    }

    public void notifyDeesser() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onDeesserChanged(deesser);
            }
        }
    }

    public void notifyBassTamer() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onBassTamerChanged(bassTamer);
            }
        }
    }

    /**
     * A mix that is not known yet is reported as 50, the value getMonitorMix returns for it.
     */
    public void notifyMonitorMix() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onMonitorMixChanged(monitorMix != null ? monitorMix : 50);
            }
        }
    }

    public void notifyStereoMode() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoModeChanged(stereoMode);
            }
        }
    }

    public void notifyStereoWidth() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoWidthChanged(stereoWidth);
            }
        }
    }

    public void notifyStereoSwap() {
        synchronized (listeners) {
            for (DspListener l : listeners) {
                l.onStereoSwapChanged(stereoSwap);
            }
        }
    }

    /**
     * Returns the cached value at once. While it is UNKNOWN a query is also queued, and the answer
     * reaches callers only through onDimmingChanged, so the first call after open returns UNKNOWN.
     */
    @Override
    public Switch2 getDimming() {
        if (dimming == UNKNOWN)
            enqueueCommand(buildDimmingQuery());

        return dimming;
    }

    @Override
    public void refreshEq(boolean onOrOff) {
        // Sends the power command built by buildSetPower, not an EQ command: true becomes ON and
        // false becomes OFF.
        enqueueCommand(buildSetPower(onOrOff ? ON : OFF));
    }

    @Override
    public Switch2 getLock() {
        if (lock == UNKNOWN) {
            enqueueCommand(buildLockQuery());
        }

        return lock;
    }

    @Override
    public void setCompressorEnabled(final Switch2 v) {
        // Each setter only queues the built command and leaves the cache alone. The cached value
        // changes only when the device reports it back through InputThread. The command is dropped
        // before boot or when the builder returns null.
        enqueueCommand(buildSetCompressorEnabled(v));
    }

    @Override
    public void setCompressor(final CompressorMode v) {
        enqueueCommand(buildSetCompressorMode(v));
    }

    @Override
    public void setHpf(final HpfFrequency v) {
        enqueueCommand(buildSetHpf(v));
    }

    @Override
    public void setLock(final Switch2 v) {
        enqueueCommand(buildSetLock(v));
    }

    @Override
    public void setDimming(final Switch2 v) {
        enqueueCommand(buildSetDimming(v));
    }

    @Override
    public void setMetering(final Switch2 v) {
        enqueueCommand(buildSetMetering(v));
    }

    @Override
    public void setEqMode(final EqMode v) {
        enqueueCommand(buildSetSm7Eq(v));
    }

    @Override
    public void setStereoWidth(final StereoWidth v) {
        enqueueCommand(buildSetStereoWidth(v));
    }

    public Command buildSetStereoWidth(AppServices.StereoWidth value) {
        return null; // default: do nothing
    }

    @Override
    public void setStereoSwap(final Switch2 v) {
        enqueueCommand(buildSetStereoSwap(v));
    }

    @Override
    public void setBoost(final BoostLevel v) {
        enqueueCommand(buildSetBoostLevel(v));
    }

    @Override
    public float getGain() {
        // Unlike the guarded getters, this queries on every call but still returns the gain cached
        // before that query is answered.
        enqueueCommand(buildGainQuery());

        return gain;
    }

    public Command buildGainQuery() {
        return null; // default: do nothing
    }

    @Override
    public void setGain(final float v) {
        enqueueCommand(buildSetGain(v));
    }

    public Command buildSetGain(float gain) {
        return null; // default: do nothing
    }

    @Override
    public Switch2 getStereoSwap() {
        if (stereoSwap == UNKNOWN)
            enqueueCommand(buildStereoSwapQuery());

        return stereoSwap;
    }

    @Override
    public void setLimiter(final Switch2 v) {
        enqueueCommand(buildSetLimiter(v));
    }

    @Override
    public BoostLevel getBoost() {
        // Queries only while the boost level is unknown; once a response is decoded, later calls
        // return the cache without traffic.
        if (boostLevel == BoostLevel.UNKNOWN) {
            enqueueCommand(buildBoostLevelQuery());
        }

        return boostLevel;
    }

    @Override
    public StereoWidth getStereoWidth() {
        if (stereoWidth == StereoWidth.UNKNOWN) {
            enqueueCommand(buildStereoWidthQuery());
        }

        return stereoWidth;
    }

    /**
     * @param band 1..5
     */
    @Override
    public EqBandType getEqLevel(final int band) {
        // The public band number is 1-based. Example: band 3 reads eqLevels[2] and, if that entry
        // is UNKNOWN, queues buildEqQuery(3) with the 1-based number.
        if (1 <= band && band <= 5) {
            final int index = band - 1;
            if (eqLevels[index] == EqBandType.UNKNOWN) {
                enqueueCommand(buildEqQuery(band));
            }
            return eqLevels[index];
        }
        // An out-of-range band queues nothing and reports UNKNOWN, for example band 0 or 6.
        Log.e("AdvancedParamsBase", "getEqLevel: invalid eq band[1..5]=" + band);
        return EqBandType.UNKNOWN;
    }

    /**
     * @param band 1..5
     */
    @Override
    public void setEqBand(final int band, final EqBandType level) {
        // Out-of-range bands are logged and not sent, so builders only ever see 1..5.
        if (1 <= band && band <= 5) {
            enqueueCommand(buildSetEq(band, level));
        } else {
            Log.e("AdvancedParamsBase", "setEqLevel: invalid eq band[1..5]=" + band);
        }
    }

    /**
     * @return the cached monitor mix, or 50 while it is still unknown
     */
    @Override
    public int getMonitorMix() {
        // While the mix is unknown, each call queues another query until a response fills
        // monitorMix.
        if (monitorMix == null) {
            enqueueCommand(buildMonitorMixQuery());
            return 50;
        } else {
            return monitorMix;
        }
    }

    @Override
    public void setMonitorMix(final int v) {
        enqueueCommand(buildSetMonitorMix(v));
    }

    @Override
    public void setStereoMode(final StereoMode v) {
        enqueueCommand(buildSetStereoMode(v));
    }

    @Override
    public StereoMode getStereoMode() {
        if (stereoMode == StereoMode.UNKNOWN) {
            enqueueCommand(buildStereoModeQuery());
        }

        return stereoMode;
    }

    @Override
    public EqMode getSm7Eq() {
        // Queries on every call, unlike most getters, and returns whatever sm7Eq already holds.
        enqueueCommand(buildSm7EqQuery());

        return sm7Eq;
    }

    @Override
    public AlcMode getAlc() {
        if (alcMode == AlcMode.UNKNOWN) {
            enqueueCommand(buildAlcQuery());
        }

        return alcMode;
    }

    public boolean isDeesserResponse(final String s) {
        return false; // default: do nothing
    }

    public Switch2 decodeDeesserResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeDeesserResponse: this method should be overridden");
    }

    public boolean isBassTamerResponse(final String s) {
        return false; // default: do nothing
    }

    public Switch2 decodeBassTamerResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeBassTamerResponse: this method should be overridden");
    }

    public boolean isDimmingResponse(final String s) {
        return false; // default: do nothing
    }

    public Switch2 decodeDimmingResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeDimmingResponse: this method should be overridden");
    }

    public boolean isMonitorMixResponse(final String s) {
        return false; // default: do nothing
    }

    public int decodeMonitorMixResponse(final String s) throws DspResponseException {
        throw new DspResponseException("decodeMonitorMixResponse: this method should be overriden");
    }

    @Override
    public Switch2 getDeesser() {
        if (deesser == UNKNOWN) {
            enqueueCommand(buildDeesserQuery());
        }

        return deesser;
    }

    @Override
    public Switch2 getBassTamer() {
        if (bassTamer == UNKNOWN) {
            enqueueCommand(buildBassTamerQuery());
        }

        return bassTamer;
    }

    public boolean isAlcResponse(final String s) {
        return false; // default: do nothing
    }

    public AppServices.AlcMode decodeAlcResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeAlcResponse: this method should be overridden");
    }

    public Command buildSetStereoSwap(Switch2 v) {
        return null; // default: do nothing
    }

    public Command buildSetMetering(Switch2 v) {
        return null; // default: do nothing
    }

    public Command buildMeteringQuery() {
        return null; // default: do nothing
    }

    public Command buildSetMonitorMix(int v) {
        return null; // default: do nothing
    }

    public Command buildSetStereoMode(StereoMode v) {
        return null; // default: do nothing
    }

    public Command buildInterfaceIdQuery() {
        return null;
    }

    public Command buildSetCompressorEnabled(Switch2 v) {
        return null; // default: do nothing
    }

    public Command buildSetSm7Eq(EqMode v) {
        return null; // default: do nothing
    }

    public Command buildBassTamerQuery() {
        return null; // default: do nothing
    }

    public Command buildSetLock(Switch2 v) {
        return null; // default: do nothing
    }

    public Command buildAlcQuery() {
        return null;
    }

    public Command buildDeesserQuery() {
        return null;
    }

    public Command buildSetHpf(HpfFrequency v) {
        return null; // default: do nothing
    }

    public Command buildDimmingQuery() {
        return null;
    }

    public Command buildSetDimming(Switch2 state) {
        return null; // default: do nothing
    }

    /**
     * Stores and reports the decoded mix even when it equals the cached one. On a decode failure
     * the cache and listeners are left untouched. The other apply methods below follow the same
     * decode, store and notify steps for their own field.
     */
    public final void applyMonitorMix(final String raw) {
        try {
            monitorMix = decodeMonitorMixResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onMonitorMixChanged(monitorMix);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyHpf(final String raw) {
        try {
            hpfFrequency = decodeHpfResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onHpfFrequencyChanged(hpfFrequency);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public AppServices.HpfFrequency decodeHpfResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeHpfResponse: this method should be overriden");
    }

    public abstract Command buildSetDspMode(int mode);

    public final void applyCompressor(final String raw) {
        try {
            compressorEnabled = decodeCompressorResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onCompressorEnabledChanged(compressorEnabled);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyDeesser(final String raw) {
        try {
            deesser = decodeDeesserResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onDeesserChanged(deesser);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyAlc(final String raw) {
        try {
            alcMode = decodeAlcResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onAlcModeChanged(alcMode);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applySm7Eq(final String raw) {
        try {
            sm7Eq = decodeSm7EqResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onSm7EqChanged(sm7Eq);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyStereoSwap(final String raw) {
        try {
            stereoSwap = decodeSwapStereoResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onStereoSwapChanged(stereoSwap);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyStereoWidth(final String raw) {
        try {
            stereoWidth = decodeStereoWidthResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onStereoWidthChanged(stereoWidth);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    // stereo mode related
    public final void applyStereoMode(final String raw) {
        try {
            stereoMode = decodeStereoModeResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onStereoModeChanged(stereoMode);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyBoostLevel(final String raw) {
        try {
            boostLevel = decodeBoostLevelResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onBoostLevelChanged(boostLevel);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyCompressorMode(final String raw) {
        try {
            compressorMode = decodeCompressorModeResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onCompressorModeChanged(compressorMode);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyEqBand(final String raw) {
        try {
            final Pair<Integer, AppServices.EqBandType> response = decodeEqResponse(raw);
            // The decoder yields a 0-based band index, unlike the 1-based numbers used by
            // getEqLevel and setEqBand.
            final int band = response.first;
            // An index outside 0..4 is logged and dropped before it can index past the end of
            // eqLevels.
            if (band < 0 || band >= 5) {
                Log.e("AdvancedParamsBase", "applyEqBand: invalid eq band index[0..4]=" + band);
                return;
            }
            // A null level is stored as UNKNOWN, so a later getEqLevel for that band queries the
            // device again.
            if (response.second != null) {
                eqLevels[band] = response.second;
            } else {
                eqLevels[band] = EqBandType.UNKNOWN;
            }
            synchronized (listeners) {
                for (final DspListener l : listeners) {
                    // Converts back to the public numbering. Example: a decoded index 2 updates
                    // eqLevels[2] and listeners hear band 3.
                    l.onEqBandChanged(band + 1, eqLevels[band]);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    /**
     * Simple immutable holder for two values, used for the band-and-level result of
     * decodeEqResponse.
     */
    public static class Pair<A_, B_> {
        public final A_ first;
        public final B_ second;

        public Pair(final A_ first, final B_ second) {
            this.first = first;
            this.second = second;
        }
    }

    public final void applyLock(final String raw) {
        try {
            lock = decodeLockResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onLockChanged(lock);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyMetering(final String raw) {
        try {
            metering = decodeMeteringResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onMeteringChanged(metering);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    @Override
    public Switch2 getCompressorState() {
        // Queries on every call and returns the state cached before the answer arrives.
        enqueueCommand(buildCompressorQuery());
        return compressorEnabled;
    }

    @Override
    public int getVendorId() {
        // Copying the field to a local means a close that sets usbDevice to null between the check
        // and the call cannot cause a NullPointerException.
        final UsbDevice d = usbDevice;
        return d != null ? d.getVendorId() : -1;
    }

    @Override
    public int getProductId() {
        final UsbDevice d = usbDevice;
        return d != null ? d.getProductId() : -1;
    }

    @Override
    public int getMode() {
        // dspMode is -1 from open, and again right after setMode, until a mode response is
        // applied; each call in that window queues another query.
        if (dspMode == -1) {
            enqueueCommand(buildDspModeQuery());
        }

        return dspMode;
    }

    @Override
    public void setMode(final int mode) {
        // Clearing dspMode first makes the next decoded mode count as a change, so applyDspMode
        // notifies listeners even if the device reports the mode it already had.
        dspMode = -1;
        // A raw serialNum command with a 100 ms pause is queued ahead of the mode change.
        // OutputThread sends in queue order, so it goes out first.
        enqueueCommand(new Command("serialNum\0".getBytes(), 100));
        enqueueCommand(buildSetDspMode(mode));
    }

    @Override
    public CompressorMode getCompressor() {
        // Queries the compressor mode on every call and returns the mode cached so far.
        enqueueCommand(buildCompressorModeQuery());
        return compressorMode;
    }

    @Override
    public String getFirmwareVersion() {
        // The version getters query only while their field is empty and otherwise return the
        // cached string without traffic.
        if ("".equals(fwVersion))
            enqueueCommand(buildFwVersionQuery());

        return fwVersion;
    }

    @Override
    public String getDspVersion() {
        if ("".equals(dspVersion))
            enqueueCommand(buildDspVersionQuery());

        return dspVersion;
    }

    @Override
    public String getPackageVersion() {
        if ("".equals(pkgVersion))
            enqueueCommand(buildPkgVersionQuery());

        return pkgVersion;
    }

    @Override
    public String getSerialNumber() {
        if ("".equals(sapSerialNumber))
            enqueueCommand(buildSapSerialQuery());

        return sapSerialNumber;
    }

    @Override
    public HpfFrequency getHpf() {
        if (hpfFrequency == HpfFrequency.UNKNOWN) {
            enqueueCommand(buildHpfQuery());
        }

        return hpfFrequency;
    }

    @Override
    public Switch2 getMetering() {
        if (metering == UNKNOWN) {
            enqueueCommand(buildMeteringQuery());
        }

        return metering;
    }

    @Override
    public Switch2 getLimiter() {
        enqueueCommand(buildLimiterQuery());
        return limiter;
    }

    @Override
    public String getInterfaceId() {
        if ("".equals(interfaceId)) {
            enqueueCommand(buildInterfaceIdQuery());
        }

        return interfaceId;
    }

    // Services / core implementation
    @Override
    public void open(final UsbDevice device, final UsbDeviceConnection connection) throws IOException {
        // connected stays false while the endpoints are searched, so neither queue method accepts
        // commands against a half-set-up connection.
        connected = false;
        usbDevice = device;
        this.connection = connection;

        boolean found = false;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbIf = usbDevice.getInterface(i);
            // An interface with fewer than two endpoints cannot hold both directions and is
            // skipped.
            if (usbIf.getEndpointCount() < 2) continue;

            UsbEndpoint outEp = null, inEp = null;
            for (int j = 0; j < usbIf.getEndpointCount(); j++) {
                UsbEndpoint ep = usbIf.getEndpoint(j);
                // Only interrupt endpoints count. If an interface has several in one direction,
                // the last one found replaces the earlier ones.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if ((ep.getDirection()) == UsbConstants.USB_DIR_OUT) {
                        outEp = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEp = ep;
                    }
                }
            }

            // The first interface with both directions is taken and the search stops.
            if (outEp != null && inEp != null) {
                hidInterface = usbIf;
                outEndpoint = outEp;
                inEndpoint = inEp;
                found = true;
                break;
            }
        }

        // With no match, the endpoint fields may still hold values from an earlier open; the
        // exception stops the setup before they are used.
        if (!found) {
            throw new IOException("Cannot find HID interface");
        }

        // The force argument asks Android to detach a kernel driver that holds the interface;
        // failure to claim aborts the open.
        if (!connection.claimInterface(hidInterface, true)) {
            throw new IOException("Cannot claim HID interface");
        }

        // The cache is reset before the threads start, so values from a previous device cannot be
        // read back or overwritten by a late response.
        resetState();

        // connected and both thread references change together under lock2, so close, which takes
        // the same lock, sees either none or all of them.
        synchronized (lock2) {
            connected = true;
            outputThread = new OutputThread();
            outputThread.start();
            inputThread = new InputThread();
            inputThread.start();
        }

        // Until a dspBooted response arrives, enqueueCommand drops everything; only queueCommand,
        // used by bootDsp, reaches the device in this window.
        dspBooted = false;
        new Thread(new StartupTask(this)).start();

        // Listeners hear onConnected after the threads run, on the thread that called open.
        synchronized (listeners) {
            for (final DspListener l : listeners) {
                l.onConnected();
            }
        }
    }

    @Override
    public void close() {
        // running is the stop flag of all three loops: setting it true ends each loop at its next
        // check. interrupt wakes a thread blocked in queue.take or a sleep; InputThread, which may
        // be blocked in a read, notices within its 500 ms read timeout.
        synchronized (lock2) {
            // Cancelling the boot timer first keeps a pending BootTask from firing after teardown.
            stopThreads();

            if (outputThread != null) {
                outputThread.running = true;
                outputThread.interrupt();
                outputThread = null;
            }
            if (inputThread != null) {
                inputThread.running = true;
                inputThread.interrupt();
                inputThread = null;
            }
            if (monitorThread != null) {
                monitorThread.running = true;
                monitorThread.interrupt();
                monitorThread = null;
            }

            // The interface is released only when open got as far as claiming it and setting
            // connected.
            if (connected) {
                connection.releaseInterface(hidInterface);
            }

            synchronized (listeners) {
                for (final DspListener l : listeners) {
                    l.onDisconnected();
                }
            }

            usbDevice = null;
        }
    }

    /**
     * cancel stops the timer thread and purge drops cancelled tasks; a second call finds bootTimer
     * null and does nothing.
     */
    public final void cancelBootTimer() {
        synchronized (lock2) {
            if (bootTimer != null) {
                bootTimer.cancel();
                bootTimer.purge();
                bootTimer = null;
            }
        }
    }

    /**
     * Runs on InputThread for text starting with dspBooted. Only the first such response after
     * open does anything; later ones return at the booted check.
     */
    public final void onDspBooted(final String s) {
        final boolean booted;
        synchronized (lock2) {
            booted = dspBooted;
        }
        if (booted)
            return;
        // dspBooted must be true before the queries below are queued, because enqueueCommand drops
        // every command while it is false.
        dspBooted = true;

        // The device has confirmed the boot, so the watchdog scheduled by bootDsp is no longer
        // needed.
        cancelBootTimer();

        // Monitoring starts only after boot, so its mode polls are never dropped for want of
        // dspBooted.
        if (shouldMonitorDevice()) {
            monitorThread = new DeviceMonitorThread();
            monitorThread.start();
        }

        synchronized (listeners) {
            for (final DspListener l : listeners) {
                l.onDspBooted();
            }
        }

        if (hasFeature(AppServices.Feature.INTERFACE_ID) && "".equals(interfaceId)) {
            enqueueCommand(buildInterfaceIdQuery());
        }

        if (hasFeature(AppServices.Feature.MODE) && dspMode == -1) {
            enqueueCommand(buildDspModeQuery());
        }

        // Features handled through getters are queued only when the getter decides to. The guarded
        // getters skip known values, while getLimiter, getCompressor, getGain and getSm7Eq always
        // query.
        if (hasFeature(AppServices.Feature.BOOST)) {
            getBoost();
        }

        if (hasFeature(AppServices.Feature.LIMITER)) {
            getLimiter();
        }

        if (hasFeature(AppServices.Feature.COMPRESSOR)) {
            // Two queries are queued for the compressor: one for its on/off state and one, through
            // getCompressor, for its mode.
            enqueueCommand(buildCompressorQuery());
            getCompressor();
        }

        if (hasFeature(AppServices.Feature.EQ)) {
            // Asks for bands 1..5 in order. Right after open all five are UNKNOWN, so all five
            // queries are queued.
            for (int band = 1; band <= 5; band++) {
                getEqLevel(band);
            }
        }

        if (hasFeature(AppServices.Feature.STEREO_MODE)) {
            getStereoMode();
        }

        if (hasFeature(AppServices.Feature.STEREO_SWAP)) {
            getStereoSwap();
        }

        if (hasFeature(AppServices.Feature.STEREO_WIDTH)) {
            getStereoWidth();
        }

        if (hasFeature(AppServices.Feature.HPF)) {
            getHpf();
        }

        if (hasFeature(AppServices.Feature.MONITOR_MIX)) {
            getMonitorMix();
        }

        if (hasFeature(AppServices.Feature.GAIN)) {
            getGain();
        }

        // The volume query is queued unconditionally because the cached volume of 0 does not mark
        // it as unknown.
        if (hasFeature(AppServices.Feature.VOLUME)) {
            enqueueCommand(buildVolumeQuery());
        }

        if (hasFeature(AppServices.Feature.FW_VERSION) && "".equals(fwVersion)) {
            enqueueCommand(buildFwVersionQuery());
        }

        if (hasFeature(AppServices.Feature.DSP_VERSION)) {
            getDspVersion();
        }

        if (hasFeature(AppServices.Feature.PKG_VERSION) && "".equals(pkgVersion)) {
            enqueueCommand(buildPkgVersionQuery());
        }

        if (hasFeature(AppServices.Feature.SAP_SERIAL_NUMBER) && "".equals(sapSerialNumber)) {
            enqueueCommand(buildSapSerialQuery());
        }

        if (hasFeature(AppServices.Feature.SERIAL_NUMBER) && "".equals(serialNumber)) {
            enqueueCommand(buildSerialQuery());
        }

        if (hasFeature(AppServices.Feature.LOCK) && lock == UNKNOWN) {
            enqueueCommand(buildLockQuery());
        }

        if (hasFeature(AppServices.Feature.AUX_INPUT_BOOST)) {
            AuxInputBoost auxBoost = AppServices.AuxInputBoost.UNKNOWN;
        }

        if (hasFeature(AppServices.Feature.BASS_TAMER) && bassTamer == UNKNOWN) {
            enqueueCommand(buildBassTamerQuery());
        }

        if (hasFeature(AppServices.Feature.DIMMING) && dimming == UNKNOWN) {
            enqueueCommand(buildDimmingQuery());
        }

        if (hasFeature(AppServices.Feature.METERING) && metering == UNKNOWN) {
            enqueueCommand(buildMeteringQuery());
        }

        if (hasFeature(AppServices.Feature.SM7_EQ)) {
            getSm7Eq();
        }

        if (hasFeature(AppServices.Feature.DEESSER) && deesser == UNKNOWN) {
            enqueueCommand(buildDeesserQuery());
        }

        if (hasFeature(AppServices.Feature.ALC) && alcMode == AlcMode.UNKNOWN) {
            enqueueCommand(buildAlcQuery());
        }
    }

    @Override
    public void addListener(final DspListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(final DspListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Sends the boot command through queueCommand, which, unlike enqueueCommand, does not wait for
     * dspBooted. The output queue then pauses 1000 ms after sending it. A BootTask is scheduled
     * once, 3000 ms later, unless a timer is already pending; onDspBooted cancels it when the
     * device confirms the boot.
     */
    public void bootDsp() {
        synchronized (lock2) {
            queueCommand(new Command(buildRawCommand("bootDSP C"), 1000));
            synchronized (lock2) {
                if (bootTimer == null) {
                    bootTimer = new Timer();
                    bootTimer.schedule(new BootTask(this), 3000L);
                }
            }
        }
    }

    public byte[] buildGetBlockCommand(final String block) {
        // A one-character block name gets a leading zero: block "5" gives "getBlock 05" plus a
        // NUL, while "12" stays "getBlock 12".
        final String cmd = "getBlock " + (block.length() == 1 ? "0" + block : block) + '\0';
        cmd.getBytes();
        return cmd.getBytes();
    }

    public byte[] buildRawCommand(final String s) {
        return (s + '\0').getBytes();
    }

    public byte[] buildGetEeCommand(final int address, final int count) {
        // The address is written in hex and the count in decimal: address 255 with count 4 gives
        // "getEE ff 4 " followed by a NUL.
        return ("getEE " + Integer.toHexString(address) + " " + count + " \0").getBytes();
    }

    public byte[] buildSetBlockCommand(final String block, final String value) {
        // Pads the block name like buildGetBlockCommand: block "A" with value "1" gives "setBlock
        // 0A 1" plus a NUL.
        return ("setBlock " + (block.length() == 1 ? "0" + block : block) + " " + value + '\0').getBytes();
    }

    public byte[] buildRawCommandWithArgument(final String command, final String argument) {
        // Joins command and argument with one space and a NUL terminator: "cmd" and "arg" give
        // "cmd arg" plus a NUL.
        return (command + " " + argument + '\0').getBytes();
    }

    /**
     * Checked once per boot in onDspBooted to decide whether DeviceMonitorThread runs.
     */
    public abstract boolean shouldMonitorDevice();

    /**
     * close calls this under lock2 before stopping the threads; here it only cancels the boot
     * timer.
     */
    public void stopThreads() {
        cancelBootTimer();
    }

    /**
     * Called by open after the interface is claimed. It puts the cached values back to their
     * unknown markers so the getters and onDspBooted query them afresh. dspBooted is handled
     * separately by open.
     */
    public void resetState() {
        dspMode = -1;
        fwVersion = "";
        dspVersion = "";
        pkgVersion = "";
        serialNumber = "";
        sapSerialNumber = "";

        limiter = UNKNOWN;
        compressorEnabled = UNKNOWN;
        compressorMode = CompressorMode.UNKNOWN;
        boostLevel = BoostLevel.UNKNOWN;
        stereoMode = StereoMode.UNKNOWN;
        stereoWidth = StereoWidth.UNKNOWN;
        stereoSwap = UNKNOWN;
        for (int i = 0; i < 5; ++i) {
            eqLevels[i] = EqBandType.UNKNOWN;
        }
        sm7Eq = AppServices.EqMode.UNKNOWN;

        gain = 0.0f;
        volume = 0.0f;
        monitorMix = null;
        lock = UNKNOWN;
        auxInputBoost = AppServices.AuxInputBoost.UNKNOWN;
        bassTamer = UNKNOWN;
        hpfFrequency = HpfFrequency.UNKNOWN;
        deesser = UNKNOWN;
        alcMode = AlcMode.UNKNOWN;
        dimming = UNKNOWN;
        metering = UNKNOWN;
        interfaceId = "";
    }

    /**
     * Truncates at the first NUL byte and replaces control characters with spaces, in place.
     */
    public static byte[] sanitizeResponse(final AdvancedParamsBase d, final byte[] raw) {
        // Works in place, for example on 'o', 'k', 10, 0, 'x': the 10 becomes a space, then the
        // NUL ends the scan and a copy of "ok " is returned. Without a NUL, the same mutated array
        // is returned.
        for (int i = 0; i < raw.length; ++i) {
            if (raw[i] == 0) {
                return Arrays.copyOf(raw, i);
            }
            // Java bytes are signed, so values 0x80 to 0xFF also compare below 32 and become
            // spaces as well.
            if (raw[i] < (byte) 32) {
                raw[i] = (byte) 32;
            }
        }

        return raw;
    }

    /**
     * @return true if the sleep was interrupted
     */
    public static boolean sleepInterruptibly(final AdvancedParamsBase d, final long ms) {
        boolean interrupted = false;
        // Zero or negative durations return false at once without sleeping.
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupted status when it throws, so the caller's loop
                // goes on and must check its own running flag.
                interrupted = true;
            }
        }

        return interrupted;
    }

    /**
     * Queues the command only once the DSP has booted.
     */
    public void enqueueCommand(final Command cmd) {
        // Null commands come from the default builders and are dropped here, so unsupported
        // features cost nothing.
        if (cmd == null)
            return;

        final OutputThread thread = outputThread;
        if (connected && thread != null) {
            final boolean ok;
            // dspBooted is read under lock2, the lock that onDspBooted and bootDsp take as well.
            synchronized (lock2) { ok = dspBooted; }

            if (ok) {
                try {
                    // put on an unbounded LinkedBlockingQueue does not block. If the calling
                    // thread is interrupted, the command is dropped without notice.
                    thread.queue.put(cmd);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Queues the command whether or not the DSP has booted.
     */
    public void queueCommand(final Command cmd) {
        // cmd must not be null: LinkedBlockingQueue.put throws NullPointerException for null, and
        // this method does not filter it as enqueueCommand does.
        if (connected) {
            final OutputThread thread = outputThread;
            if (thread != null) {
                try {
                    thread.queue.put(cmd);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * data is the report payload. timeoutMs is the pause OutputThread takes after sending it, not
     * the USB transfer timeout, which is fixed at 200 ms.
     */
    public static class Command {
        public byte[] data;
        public int timeoutMs;

        public Command(final byte[] data, final int timeoutMs) {
            this.data = data;
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * The sole consumer of its queue, so commands reach the device one at a time, in the order
     * they were queued, each followed by its pause.
     */
    public class OutputThread extends Thread {
        public BlockingQueue<Command> queue;
        public byte[] sendBuffer;
        public volatile boolean running = false;

        public OutputThread() {
            this.queue = new LinkedBlockingQueue<Command>();
            this.sendBuffer = new byte[64];
        }

        @Override
        public void run() {
            // Loops until close or a failed transfer sets running to true.
            while (!running) {
                final Command cmd;

                try {
                    cmd = queue.take();
                } catch (InterruptedException ignored) {
                    // An interrupt only sends the loop back to check the stop flag; no command is
                    // lost because take returned nothing.
                    continue;
                }

                final byte[] data = cmd.data;
                final int timeoutMs = cmd.timeoutMs;
                // A command with null data is skipped without a send or a pause.
                if (data == null) {
                    continue;
                }

                try {
                    sendCommand(data);
                    // The pause holds back the next command. For example, after bootDSP the queue
                    // waits 1000 ms, and after the serialNum command from setMode it waits 100 ms.
                    sleepInterruptibly(AdvancedParamsBase.this, (int)(timeoutMs * 1f));
                } catch (final IOException e) {
                    Log.e("AdvancedParamsBase", "OutputThread.run():" + e.getMessage());
                    // A failed transfer stops this thread by setting its flag. Any other exception
                    // is logged and the loop takes the next command.
                    running = true;
                } catch (final Exception e) {
                    Log.e("AdvancedParamsBase", "OutputThread.run():" + e.getMessage());
                }
            }
        }

        public final void sendCommand(final byte[] cmd) throws IOException {
            // Zeroing first means a short command is not followed by leftover bytes of a longer
            // previous one.
            Arrays.fill(sendBuffer, (byte) 0);
            // Commands longer than 64 bytes are cut to 64; shorter ones are padded with the zeros
            // written above.
            System.arraycopy(cmd, 0, sendBuffer, 0, Math.min(sendBuffer.length, cmd.length));

            // Always sends the full 64-byte report with a 200 ms timeout; a negative result means
            // the transfer failed.
            if (
                connection.bulkTransfer(
                    outEndpoint,
                    sendBuffer,
                    64,
                    200
                ) < 0
            ) {
                throw new IOException("sendCommand(): cmd could not be sent");
            }
        }
    }

    /**
     * Reads reports from inEndpoint, drops repeats and empty text, and routes each remaining
     * response to the first matching predicate, which updates the cache and notifies listeners.
     */
    public class InputThread extends Thread {
        public byte[] lastResponse;
        public volatile boolean running = false;

        public InputThread() {
            super();
            // lastResponse starts as all zeros, which sanitizes to an empty array, so the first
            // real response is never taken for a repeat.
            this.lastResponse = new byte[64];
        }

        @Override
        public void run() {
            final int bufLen = 64;
            final byte[] buf = new byte[bufLen];
            final int timeoutMs = 500;

            while (!running) {
                // Blocks for up to 500 ms. A timeout or error gives n <= 0, and the loop goes back
                // to check the stop flag. buf is reused across reads.
                final int n = connection.bulkTransfer(inEndpoint, buf, bufLen, timeoutMs);

                // A 1 ms pause follows each read. If that pause is interrupted, the data just read
                // is discarded along with failed reads.
                if (sleepInterruptibly(AdvancedParamsBase.this, 1) || n <= 0) {
                    continue;
                }

                // skip responses identical to the previous one
                if (Arrays.equals(sanitizeResponse(AdvancedParamsBase.this, lastResponse), sanitizeResponse(AdvancedParamsBase.this, buf))) {
                    // Both arrays are sanitized in place before the comparison. An answer
                    // identical to the previous report, such as the same mode returned to each
                    // monitor poll, is skipped and never reaches listeners again.
                    continue;
                }

                // A copy is kept because buf is overwritten by the next read.
                lastResponse = buf.clone();
                // trim strips the spaces that sanitizing put in place of control bytes at either
                // end.
                final String raw = (new String(sanitizeResponse(AdvancedParamsBase.this, buf))).trim();
                if (raw == null || raw.isEmpty()) {
                    Log.w("AdvancedParamsBase", "InputThread: empty response=" + raw);
                    continue;
                }

                // Predicates are tried in this order and only the first match is handled, so when
                // two accept the same text the earlier branch wins. Gain, volume, bypass and
                // limiter are decoded inline, and most of the rest go through the apply methods.
                if (isGainResponse(raw)) {
                    try {
                        gain = decodeGainResponse(raw);
                        synchronized (listeners) {
                            for (DspListener l : listeners) {
                                l.onGainChanged(gain);
                            }
                        }
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isVolumeResponse(raw)) {
                    try {
                        volume = decodeVolumeResponse(raw);
                        synchronized (listeners) {
                            for (DspListener l : listeners) {
                                l.onVolumeChanged(volume);
                            }
                        }
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isBypassResponse(raw)) {
                    try {
                        bypass = decodeBypassResponse(raw);
                        synchronized (listeners) {
                            for (DspListener l : listeners) {
                                l.onBypassChanged(bypass);
                            }
                        }
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isLimiterResponse(raw)) {
                    try {
                        limiter = decodeLimiterResponse(raw);
                        synchronized (listeners) {
                            for (DspListener l : listeners) {
                                l.onLimiterChanged(limiter);
                            }
                        }
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isCompressorResponse(raw)) {
                    applyCompressor(raw);
                } else if (isCompressorModeResponse(raw)) {
                    applyCompressorMode(raw);
                } else if (isEqResponse(raw)) {
                    applyEqBand(raw);
                } else if (isBoostLevelResponse(raw)) {
                    applyBoostLevel(raw);
                } else if (isDspModeResponse(raw)) {
                    applyDspMode(raw);
                } else if (isStereoModeResponse(raw)) {
                    applyStereoMode(raw);
                } else if (isStereoWidthResponse(raw)) {
                    applyStereoWidth(raw);
                } else if (isStereoSwapResponse(raw)) {
                    applyStereoSwap(raw);
                } else if (isFwVersionResponse(raw)) {
                    try {
                        fwVersion = decodeFwVersionResponse(raw);
                        notifyFwVersion();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isDspVersionResponse(raw)) {
                    try {
                        dspVersion = decodeDspVersionResponse(raw);
                        notifyDspVersion();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isPkgVersionResponse(raw)) {
                    try {
                        pkgVersion = decodePkgVersionResponse(raw);
                        notifyPkgVersion();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isSerialNumberResponse(raw)) {
                    try {
                        serialNumber = decodeSerialNumberResponse(raw);
                        notifySerialNumber();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isSapSerialNumberResponse(raw)) {
                    try {
                        sapSerialNumber = decodeSapSerialNumberResponse(raw);
                        notifySapSerialNumber();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (isHpfResponse(raw)) {
                    applyHpf(raw);
                } else if (isMonitorMixResponse(raw)) {
                    applyMonitorMix(raw);
                } else if (isLockResponse(raw)) {
                    applyLock(raw);
                } else if (isSm7EqResponse(raw)) {
                    applySm7Eq(raw);
                } else if (isAlcResponse(raw)) {
                    applyAlc(raw);
                } else if (isDeesserResponse(raw)) {
                    applyDeesser(raw);
                } else if (isBassTamerResponse(raw)) {
                    applyBassTamer(raw);
                } else if (isDimmingResponse(raw)) {
                    applyDimming(raw);
                } else if (isMeteringResponse(raw)) {
                    applyMetering(raw);
                } else if (isInterfaceIdResponse(raw)) {
                    try {
                        interfaceId = decodeInterfaceIdResponse(raw);
                        notifyInterfaceId();
                    } catch (DspResponseException e) {
                        Log.e("AdvancedParamsBase", e.getMessage());
                    }
                } else if (raw.startsWith("dspBooted")) {
                    // The built-in dspBooted check comes after all subclass predicates, so a
                    // predicate that also accepts this text would take it first and the boot would
                    // go unhandled.
                    onDspBooted(raw);
                } else if (raw.contains("serialNum\0")) {
                    // ignored
                } else if (!isIgnoredResponse(raw)) {
                    // Text no branch accepted and isIgnoredResponse does not excuse is logged and
                    // otherwise dropped.
                    Log.w("AdvancedParamsBase", "InputThread: unknown response=" + raw);
                }
            }

            // Reached once the stop flag is set, either by close or in the same way as
            // OutputThread.
            Log.i("AdvancedParamsBase", "InputThread.run() terminated");
        }
    }

    public final void applyDimming(final String raw) {
        try {
            dimming = decodeDimmingResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onDimmingChanged(dimming);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    public final void applyBassTamer(final String raw) {
        try {
            bassTamer = decodeBassTamerResponse(raw);
            synchronized (listeners) {
                for (DspListener l : listeners) {
                    l.onBassTamerChanged(bassTamer);
                }
            }
        } catch (DspResponseException e) {
            Log.e("AdvancedParamsBase", e.getMessage());
        }
    }

    /**
     * Polls the DSP mode every 500 ms after boot. Each answer goes through applyDspMode, which
     * tells listeners only when the mode differs from the cached one.
     */
    public class DeviceMonitorThread extends Thread {
        public volatile boolean running = false;

        @Override
        public void run() {
            final int loopWaitMs = 500;

            while (!running) {
                if (sleepInterruptibly(AdvancedParamsBase.this, loopWaitMs)) {
                    Log.i("AdvancedParamsBase", "DeviceMonitorThread interrupted");
                    // An interrupt, as sent by close, skips this round and lets the loop check the
                    // stop flag.
                    continue;
                }

                // No poll is queued while there is no connection.
                if (connection == null) {
                    continue;
                }
                try {
                    enqueueCommand(buildDspModeQuery());
                } catch (Exception e) {
                    Log.e("AdvancedParamsBase", "DeviceMonitorThread.run():" + e.getMessage());
                }
            }
        }
    }

    /**
     * A checked failure raised by decoders for text they cannot parse and by the default decoders.
     * The apply methods and InputThread catch it and log its message.
     */
    public static class DspResponseException extends Exception {
        public DspResponseException(final String s) {
            super(s);
        }
    }

    /**
     * Gain and interface-id responses are recognised only when a subclass overrides these
     * predicates; by default InputThread never takes those branches.
     */
    public boolean isGainResponse(String raw) {
        return false;
    }

    public boolean isHpfResponse(String raw) {
        return false;
    }

    public boolean isInterfaceIdResponse(String raw) {
        return false;
    }

    public String decodeInterfaceIdResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeInterfaceIdResponse: this method should be overriden");
    }

    public float decodeGainResponse(String raw) throws DspResponseException {
        throw new DspResponseException("decodeGainResponse: this method should be overriden");
    }

}
