package dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import device.DeviceInterface;

import java.io.IOException;

/**
 * The app's way to the microphone's DSP. connect opens the protocol of the connected model, and the
 * DeviceInterface calls then reach that protocol. Listeners stay registered across connections.
 * The enums hold the values the protocols read and write; their order is the order of the device
 * codes and of the labels in the screens.
 */
public abstract class AppServices implements DeviceInterface {
    /**
     * The protocol of the connected microphone, or a NullMixerState while none is connected.
     */
    public static DspControl connectedDevice = new NullMixerState();

    /**
     * Opens the protocol for the device's vendor and product id.
     *
     * @throws IOException when the microphone's control interface cannot be opened
     */
    public abstract void connect(UsbDevice device, UsbDeviceConnection connection) throws IOException;

    /**
     * Closes the connected protocol, so that connect can be tried again.
     */
    public abstract void reset();

    /**
     * Closes the connected protocol when the app lets go of the microphone.
     */
    public abstract void shutdown();

    /**
     * A microphone's protocol: open starts talking to the device, close stops.
     */
    public interface DspControl extends DeviceInterface {
        void open(UsbDevice device, UsbDeviceConnection connection) throws IOException;

        void close();
    }

    public enum Switch2 {
        OFF,
        ON,
        UNKNOWN
    }

    public enum Feature {
        INTERFACE_ID,
        MODE,
        BOOST,
        LIMITER,
        COMPRESSOR,
        EQ,
        STEREO_MODE,
        STEREO_SWAP,
        STEREO_WIDTH,
        HPF,
        MONITOR_MIX,
        GAIN,
        VOLUME,
        MUTE,
        FW_VERSION,
        DSP_VERSION,
        PKG_VERSION,
        SAP_SERIAL_NUMBER,
        SERIAL_NUMBER,
        LOCK,
        AUX_INPUT_BOOST,
        BASS_TAMER,
        DIMMING,
        METERING,
        SM7_EQ,
        DEESSER,
        ALC
    }

    /**
     * The SM7 EQ setting. The ordinal is the digit of block 31.
     */
    public enum EqMode {
        EQ_OFF,
        EQ_HP,
        EQ_PRESENCE,
        EQ_HP_PRESENCE,
        UNKNOWN
    }

    /**
     * The gain of one EQ band. The ordinal indexes the protocols' EQ code tables, whose ninth
     * entry is OFF.
     */
    public enum EqBandType {
        MINUS_8DB,
        MINUS_6DB,
        MINUS_4DB,
        MINUS_2DB,
        PLUS_0DB,
        PLUS_2DB,
        PLUS_4DB,
        PLUS_6DB,
        OFF,
        UNKNOWN;

        /**
         * @return the nearest of the 2 dB steps from -8 to +6 dB
         */
        public static EqBandType fromDb(float db) {
            int index = Math.round((db + 8) / 2);
            return values()[Math.max(0, Math.min(PLUS_6DB.ordinal(), index))];
        }

        /**
         * @return the gain in dB; OFF and UNKNOWN count as 0 dB
         */
        public float getDb() {
            return ordinal() <= PLUS_6DB.ordinal() ? -8 + 2 * ordinal() : 0;
        }
    }

    public enum CompressorMode {
        OFF,
        LIGHT,
        MEDIUM,
        HEAVY,
        UNKNOWN
    }

    public enum BoostLevel {
        BOOST_0DB,
        BOOST_20DB,
        UNKNOWN
    }

    public enum HpfFrequency {
        HPF_OFF,
        HPF_75HZ,
        HPF_150HZ,
        UNKNOWN
    }

    public enum StereoMode {
        LR_STEREO,
        MS_RAW,
        BI_DIRECTIONAL,
        MONO,
        UNKNOWN
    }

    public enum StereoWidth {
        WIDTH_0_DEG,
        WIDTH_20_DEG,
        WIDTH_45_DEG,
        WIDTH_60_DEG,
        WIDTH_75_DEG,
        WIDTH_90_DEG,
        WIDTH_105_DEG,
        WIDTH_110_DEG,
        WIDTH_120_DEG,
        WIDTH_130_DEG,
        WIDTH_135_DEG,
        UNKNOWN
    }

    public enum AlcMode {
        ALC_OFF,
        ALC_6DB,
        ALC_12DB,
        ALC_18DB,
        UNKNOWN
    }

    public enum AuxInputBoost {
        UNKNOWN
    }
}
