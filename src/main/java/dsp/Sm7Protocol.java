/*
 * Builds text commands for the SM7 DSP and parses its replies. Each setting has a query builder,
 * an isXResponse check that needs the whole reply to match a pattern, and a decode method that
 * turns the captured group into an enum or number. Mode, dimming and metering use key=value text,
 * while EQ, de-esser, bass tamer and ALC read numbered blocks of hex. Decoders throw
 * DspResponseException on text that does not match. A DSP mode change resets the cached settings
 * that depend on the mode.
 */
package dsp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import dsp.AdvancedParamsBase.Command;
import dsp.AdvancedParamsBase.DspResponseException;
import dsp.AppServices.AlcMode;
import dsp.AppServices.EqMode;
import dsp.AppServices.Feature;
import dsp.AppServices.Switch2;

public class Sm7Protocol extends MixerProtocolBase {
    /**
     * Captures one decimal digit, so decodeDspMode can only return 0-9 even though DSP_MODE_NAMES
     * covers modes 1-7.
     */
    public static final Pattern DSP_MODE_PATTERN =
            Pattern.compile("dspMode=([0-9])");

    /**
     * Indexed by mode minus one in getInputName: mode 1 is "Manual", and mode 7 is the last Auto
     * entry.
     */
    public static final String[] DSP_MODE_NAMES = new String[] {
            "Manual",
            "Auto (Close, Neutral)",
            "Auto (Close, Darker)",
            "Auto (Close, Brighter)",
            "Auto (Far, Neutral)",
            "Auto (Far, Darker)",
            "Auto (Far, Brighter)"
    };

    // Group 1 holds the EQ mode (0-3).
    public static final Pattern EQ_PATTERN = Pattern.compile(
            "block 31 0000000([0-3])");

    /**
     * The 0* lets the block number carry any count of leading zeros, so "block 2" and "block 002"
     * both match; decodeDeesserResponse reads the two allowed values as OFF and ON.
     */
    public static final Pattern DEESSER_PATTERN = Pattern.compile(
            "block 0*2 (0000000000800000|0080000000000000)");

    /**
     * Same shape as DEESSER_PATTERN but for block 3; decodeBassTamerResponse reads the same two
     * values as OFF and ON.
     */
    public static final Pattern BASS_TAMER_PATTERN = Pattern.compile(
            "block 0*3 (0000000000800000|0080000000000000)");

    // Group 1 holds the block 21 value that encodes the ALC level.
    public static final Pattern ALC_PATTERN = Pattern.compile(
            "block 21 (009B292E|1B9B292E|239B292E|6B9B292E)");

    /**
     * Only "on" or "off" is accepted, so in the decoders anything that is not "on" is exactly
     * "off".
     */
    public static final Pattern DIMMING_PATTERN =
            Pattern.compile("dimMode=(on|off)");

    public static final Pattern METERING_PATTERN =
            Pattern.compile("meterMode=(on|off)");

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the table
     * for every later caller.
     */
    @Override
    public String[] getMonitorMixLevels() {
        return SM7_EQ_RESPONSES;
    }

    /**
     * 27 fixed strings of 16 hex digits each; the first two entries are identical.
     */
    public static final String[] SM7_EQ_RESPONSES = {
        "000020C5004026E7",
        "000020C5004026E7",
        "00004161004026E7",
        "00008274004026E7",
        "00010449004026E7",
        "00020756004026E7",
        "00040C37004026E7",
        "0005B7B1004026E7",
        "00081385004026E7",
        "000B6873004026E7",
        "00101D3F004026E7",
        "00144961004026E7",
        "00198A13004026E7",
        "002026F3004026E7",
        "002026F30032F52D",
        "002026F300287A27",
        "002026F3002026F3",
        "002026F30016C311",
        "002026F300101D3F",
        "002026F3000B6873",
        "002026F300081385",
        "002026F300040C37",
        "002026F300020756",
        "002026F300010449",
        "002026F300008274",
        "002026F300004161",
        "002026F3000020C5",
    };

    @Override
    public EqMode decodeSm7EqResponse(String data) throws DspResponseException {
        // find() accepts the pattern anywhere in the reply, while isSm7EqResponse's matches()
        // needs the whole string; for example "block 31 00000002" yields group "2" and so
        // EQ_PRESENCE.
        Matcher m = EQ_PATTERN.matcher(data);
        if (!m.find()) {
            throw new DspResponseException("decodeSm7EqResponse(): invalid response: '"+data+"'");
        }
        switch (m.group(1)) {
        case "0":
            return EqMode.EQ_OFF;
        case "1":
            return EqMode.EQ_HP;
        case "2":
            return EqMode.EQ_PRESENCE;
        case "3":
            return EqMode.EQ_HP_PRESENCE;
        default:
            return EqMode.UNKNOWN;
        }
    }

    @Override
    public boolean isAlcResponse(String data) {
        // matches() requires the entire reply to be one of the four block 21 values, so any
        // surrounding text, even a trailing newline, makes this false.
        return ALC_PATTERN.matcher(data).matches();
    }

    @Override
    public boolean isBassTamerResponse(String data) {
        return BASS_TAMER_PATTERN.matcher(data).matches();
    }

    @Override
    public boolean isDeesserResponse(String data) {
        return DEESSER_PATTERN.matcher(data).matches();
    }

    @Override
    public boolean isDimmingResponse(String data) {
        return DIMMING_PATTERN.matcher(data).matches();
    }

    @Override
    public Command buildAlcQuery() {
        // The block number is the one ALC_PATTERN expects in the reply.
        return new Command(
                "getBlock 21".getBytes(),
                100);
    }

    @Override
    public boolean isDspModeResponse(String data) {
        return DSP_MODE_PATTERN.matcher(data).matches();
    }

    @Override
    public Command buildBassTamerQuery() {
        return new Command(
                "getBlock 03".getBytes(),
        100);
    }

    @Override
    public Command buildDeesserQuery() {
        return new Command(
                "getBlock 02".getBytes(),
                100);
    }

    @Override
    public Command buildDimmingQuery() {
        // The query goes through buildRawCommand, while buildSetDimming formats its bytes
        // directly; both use the dimMode key that DIMMING_PATTERN reads back.
        return new Command(buildRawCommand("dimMode"), 100);
    }

    @Override
    public boolean isMeteringResponse(String data) {
        return METERING_PATTERN.matcher(data).matches();
    }

    @Override
    public Command buildSetDimming(Switch2 value) {
        // Any value other than ON, including UNKNOWN, is sent as "off"; ON produces "dimMode on".
        String valueStr = value == Switch2.ON
            ? "on"
            : "off";

        return new Command(
                String.format("%s %s", "dimMode", valueStr).getBytes(),
                100);
    }

    @Override
    public Command buildDspModeQuery() {
        return new Command(buildRawCommand("dspMode"), 100);
    }

    @Override
    public Command buildSetDspMode(int mode) {
        // Formats the mode in base 16, which is the same as the decimal text for 0-9 but turns 10
        // into "a", a value DSP_MODE_PATTERN cannot read back.
        return new Command(
                buildRawCommandWithArgument("dspMode", Integer.toString(mode, 16)),
                100);
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // The seven listed features are always supported here; the superclass answers for any
        // other feature.
        switch (feature) {
        case MODE:
        case SM7_EQ:
        case DEESSER:
        case BASS_TAMER:
        case ALC:
        case DIMMING:
        case METERING:
            return true;

        default:
            return super.hasFeature(feature);
        }
    }

    @Override
    public boolean isSm7EqResponse(String data) {
        return EQ_PATTERN.matcher(data).matches();
    }

    @Override
    public AlcMode decodeAlcResponse(String data) throws DspResponseException {
        Matcher m = ALC_PATTERN.matcher(data);
        if (!m.find()) {
            throw new DspResponseException("decodeAlcResponse(): invalid response: '"+data+"'");
        }
        // Each of the four allowed block 21 values maps to one ALC setting: 009B292E is off, and
        // the others are 6, 12 and 18 dB in order.
        switch (m.group(1)) {
        case "009B292E":
            return AlcMode.ALC_OFF;
        case "1B9B292E":
            return AlcMode.ALC_6DB;
        case "239B292E":
            return AlcMode.ALC_12DB;
        case "6B9B292E":
            return AlcMode.ALC_18DB;
        default:
            return AlcMode.UNKNOWN;
        }
    }

    @Override
    public Switch2 decodeBassTamerResponse(String data)
        throws DspResponseException {

        Matcher m = BASS_TAMER_PATTERN.matcher(data);
        if (!m.find()) {
            throw new DspResponseException("decodeBassTamerResponse(): invalid response: '"+data+"'");
        }
        // Same two values and the same OFF/ON mapping as decodeDeesserResponse.
        switch (m.group(1)) {
        case "0000000000800000":
            return Switch2.OFF;
        case "0080000000000000":
            return Switch2.ON;
        default:
            return Switch2.UNKNOWN;
        }
    }

    @Override
    public Command buildMeteringQuery() {
        return new Command(buildRawCommand("meterMode"), 100);
    }

    @Override
    public Switch2 decodeDeesserResponse(String data)
        throws DspResponseException
    {
        Matcher m = DEESSER_PATTERN.matcher(data);
        if (!m.find()) {
            throw new DspResponseException("decodeDeesserResponse(): invalid response: '"+data+"'");
        }
        switch (m.group(1)) {
        case "0000000000800000":
            return Switch2.OFF;
        case "0080000000000000":
            return Switch2.ON;
        default:
            return Switch2.UNKNOWN;
        }
    }

    @Override
    public Command buildSetMetering(Switch2 value) {
        String valueStr = value == Switch2.ON
            ? "on"
            : "off";

        return new Command(
                String.format("%s %s", "meterMode", valueStr).getBytes(),
                100);
    }

    @Override
    public Switch2 decodeDimmingResponse(String data) throws DspResponseException {
        // Example response: dimMode=off
        //                   dimMode=on

        Matcher m = DIMMING_PATTERN.matcher(data);
        // Uses matches() rather than find(), so the reply must be exactly "dimMode=on" or
        // "dimMode=off" with nothing around it.
        if (!m.matches()) {
            throw new DspResponseException("decodeDimmingResponse: response doesn't match pattern");
        }

        return m.group(1).equals("on")
            ? Switch2.ON
            : Switch2.OFF;
    }

    @Override
    public int decodeDspMode(String data) throws DspResponseException {
        // The catch turns any failure, including the mismatch thrown just above, into a
        // DspResponseException prefixed with "decodeModeResponse: "; for example "dspMode=4"
        // returns 4.
        try {
            Matcher m = DSP_MODE_PATTERN.matcher(data);
            if (!m.matches()) {
                throw new DspResponseException("decodeModeResponse: response doesn't match pattern");
            }

            return Integer.parseInt(m.group(1));
        } catch (Exception e) {
            throw new DspResponseException("decodeModeResponse: " + e.getMessage());
        }
    }

    @Override
    public void onDspModeChanged() {
        // Marks the mode-dependent cached settings unknown, with monitorMix set to null, before
        // the notify calls below, so those calls run against the cleared values; getGain is called
        // between them in this order.
        alcMode = AlcMode.UNKNOWN;
        deesser = bassTamer = Switch2.UNKNOWN;
        monitorMix = null;

        notifyAlcMode();
        getGain();
        notifyDeesser();
        notifyBassTamer();
        notifyMonitorMix();
    }

    @Override
    public Command buildSm7EqQuery() {
        return new Command(
                "getBlock 31".getBytes(),
                100);
    }

    @Override
    public Command buildSetSm7Eq(EqMode mode) {
        // Round-trips with decodeSm7EqResponse only while EqMode's ordinals stay EQ_OFF 0, EQ_HP
        // 1, EQ_PRESENCE 2, EQ_HP_PRESENCE 3.
        String c = "setBlock 31 0000000" + mode.ordinal();
        // For example EQ_HP_PRESENCE, ordinal 3, sends "setBlock 31 00000003"; an ordinal of 10 or
        // more would add a digit that EQ_PATTERN does not accept.
        return new Command(c.getBytes(), 100);
    }

    @Override
    public String getInputName(int mode) {
        // Modes 1-7 index DSP_MODE_NAMES at mode - 1; 0, negative values and 8 or more give "N/A".
        return mode > 0 && mode <= DSP_MODE_NAMES.length
                ? DSP_MODE_NAMES[mode - 1]
                : "N/A";
    }

    @Override
    public Switch2 decodeMeteringResponse(String data) throws DspResponseException {
        // Example response: meterMode=off
        //                   meterMode=on

        Matcher m = METERING_PATTERN.matcher(data);
        // As in decodeDimmingResponse, the whole reply must match, for example exactly
        // "meterMode=on".
        if (!m.matches()) {
            throw new DspResponseException("decodeMeteringResponse: response doesn't match pattern");
        }

        return m.group(1).equals("on")
            ? Switch2.ON
            : Switch2.OFF;
    }

    @Override
    public boolean shouldMonitorDevice() {
        return true;
    }
}
