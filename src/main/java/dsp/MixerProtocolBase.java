/*
 * Turns mixer settings into command bytes and parses the device's text replies back into values.
 * Each setting has a build method for its query or set command, an is...Response test that picks
 * out its reply, and a decode...Response method that extracts the value or throws
 * DspResponseException when the text does not fit. Key=value replies are matched by the static
 * patterns, and register replies are three space-separated tokens naming register 0x19, 0x1f or
 * 0x22. The package version, serial, SAP serial and interface id queries each start a ten-second
 * Timer, and their decoder or stopThreads cancels it. The four timer fields are the only mutable
 * state, and each access to them here holds this object's monitor.
 */
package dsp;

import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for mixers driven by text commands. Named keys use buildRawCommand and
 * buildRawCommandWithArgument, numbered registers getBlock and setBlock. Identity queries are
 * guarded by timers, and a matching decode cancels them.
 */
public abstract class MixerProtocolBase extends AdvancedParamsBase {
    /**
     * Every is and decode method calls matches(), so each pattern must cover the whole reply, with
     * nothing before or after the key=value text.
     */
    public static final Pattern micMutePattern = Pattern.compile("micMute=(on|off)");
    public static final Pattern lockPattern = Pattern.compile("lock=(on|off)");
    /**
     * Group 1 keeps digits and dots plus an optional trailing asterisk, so pkgVersion=1.2.3*
     * decodes to 1.2.3* with the asterisk kept.
     */
    public static final Pattern pkgVersionPattern = Pattern.compile("pkgVersion=([\\d|.]*\\*?)");
    public static final Pattern dspVersionPattern = Pattern.compile("dspVersion=([\\d|.]*)");
    public static final Pattern fwVersionPattern = Pattern.compile("fwVersion=([\\d|.]*)");
    /**
     * Exactly sixteen uppercase hexadecimal characters; lowercase letters or any other length fail
     * the match.
     */
    public static final Pattern serialNumPattern = Pattern.compile("serialNum=([0-9A-F]{16}$)");
    /**
     * Exactly eleven letters or digits of either case.
     */
    public static final Pattern sapSerialNumPattern = Pattern.compile("getSAPSN=([0-9a-zA-Z]{11}$)");
    /**
     * Three dot-separated runs of digits, so interfaceId=1.2.3 yields 1.2.3 and a two-part value
     * fails.
     */
    public static final Pattern interfaceIdPattern = Pattern.compile("interfaceId=([\\d]+[.][\\d]+[.][\\d]+)");
    // indexed by CompressorMode ordinal
    public static final String[] compressorLevelCodes = new String[] {
            "00000000", "00000001", "00000002", "00000003"
    };
    /**
     * Gain has no sign, while volumePattern below allows a leading minus; both need the dB suffix,
     * which group 1 leaves out.
     */
    public static final Pattern inputGainPattern = Pattern.compile("inputGain=([0-9|.]*)dB");
    public static final Pattern volumePattern = Pattern.compile("volume=(-?[0-9|.]*)dB");

    /**
     * Index 0 stands for 0 percent and the last index for 100 percent; buildSetMonitorMix and
     * decodeMonitorMixResponse both space the entries evenly across that scale.
     */
    public abstract String[] getMonitorMixLevels();

    /**
     * Each field is null while no query of its kind is waiting for a reply; a builder arms it, and
     * the matching decoder or stopThreads cancels it and sets it back to null.
     */
    public Timer pkgVersionTimer, serialNumTimer, sapSerialNumTimer, interfaceIdTimer;

    @Override
    public float getMinGain() {
        // Lower end of the 0 to 36 range that buildSetGain clamps to.
        return 0;
    }

    @Override
    public float getMaxGain() {
        return 36;
    }

    @Override
    public AppServices.Switch2 decodeBypassResponse(String response) throws DspResponseException {
        // Bypass is read from the micMute key, the same key buildSetPower writes; the pattern
        // allows only on or off, so anything other than on gives OFF.
        final Matcher recv = micMutePattern.matcher(response);
        if (!recv.matches()) {
            throw new DspResponseException("decodeMuteResponse: response doesn't match pattern");
        }

        return recv.group(1).equals("on") ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
    }

    /**
     * Synchronized so that a decoder on one thread and stopThreads on another cannot both cancel
     * and clear the field at once; with no timer armed it does nothing.
     */
    public final synchronized void stopSerialNumTimer() {
        if (serialNumTimer != null) {
            serialNumTimer.cancel();
            serialNumTimer = null;
        }
    }

    @Override
    public String decodePkgVersionResponse(String response) throws DspResponseException {
        try {
            Matcher recv = pkgVersionPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException(
                        "decodePkgVersionResponse: response doesn't match pattern");
            }
            // The deadline is cancelled only after the reply matched, so a malformed reply leaves
            // it running.
            stopPkgVersionTimer();
            return recv.group(1);

        } catch (Exception e) {
            // This also catches the mismatch thrown above, so that message arrives with the method
            // prefix twice; any other failure is wrapped the same way.
            throw new DspResponseException("decodePkgVersionResponse: " + e.getMessage());
        }
    }

    public final synchronized void stopPkgVersionTimer() {
        if (pkgVersionTimer != null) {
            pkgVersionTimer.cancel();
            pkgVersionTimer = null;
        }
    }

    @Override
    public String decodeSapSerialNumberResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = sapSerialNumPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("decodeSapSerialNumberResponse: " +
                        "response doesn't match pattern");
            }

            // Cancels and clears the SAP serial deadline inline under the same monitor that
            // stopSerialNumTimer uses for its field.
            synchronized (this) {
                if (sapSerialNumTimer != null) {
                    sapSerialNumTimer.cancel();
                    sapSerialNumTimer = null;
                }
            }

            return recv.group(1);
        } catch (Exception e) {
            throw new DspResponseException("decodeSapSerialNumberResponse: " + e.getMessage());
        }
    }

    @Override
    public Command buildVolumeQuery() {
        return new Command(buildRawCommand("volume"), 100);
    }

    @Override
    public String decodeSerialNumberResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = serialNumPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException(
                        "decodeSerialNumberResponse: response doesn't match pattern");
            }
            stopSerialNumTimer();
            return recv.group(1);
        } catch (Exception e) {
            throw new DspResponseException("decodeSerialNumberResponse: " + e.getMessage());
        }
    }

    @Override
    public float decodeVolumeResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = volumePattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("decodeVolumeResponse: response doesn't match pattern");
            }
            // An empty number such as volume=dB still passes the pattern, but parseFloat then
            // throws, and the catch turns that into DspResponseException.
            return Float.parseFloat(recv.group(1));
        } catch (Exception e) {
            throw new DspResponseException("decodeVolumeResponse: " + e.getMessage());
        }
    }

    @Override
    public boolean isCompressorModeResponse(String response) {
        try {
            // A register reply has exactly three tokens split on single spaces, and the middle
            // one, read as hex, must be 0x19; a middle token that is not hex makes parseInt throw,
            // which here just means the reply is not a compressor reply.
            String[] parts = response.split(" ");
            return (parts.length == 3) && (Integer.parseInt(parts[1], 16) == 0x19);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean isDspVersionResponse(String response) {
        return dspVersionPattern.matcher(response).matches();
    }

    @Override
    public boolean isFwVersionResponse(String response) {
        return fwVersionPattern.matcher(response).matches();
    }

    @Override
    public boolean isGainResponse(String response) {
        return inputGainPattern.matcher(response).matches();
    }

    @Override
    public Command buildCompressorModeQuery() {
       // Integer.toHexString(0x19) gives "19", so the register is named in lowercase hex without
       // padding; 0x1f gives "1f".
       return new Command(buildGetBlockCommand(Integer.toHexString(0x19)), 200);
    }

    @Override
    public Command buildSetCompressorMode(AppServices.CompressorMode mode) {
        // The mode's ordinal picks its code, so ordinal 2 sends 00000002; CompressorMode must stay
        // in the same order as compressorLevelCodes.
        String modeValue = compressorLevelCodes[mode.ordinal()];
        return new Command(buildSetBlockCommand(Integer.toHexString(0x19), modeValue), 100);
    }

    @Override
    public boolean isInterfaceIdResponse(String response) {
        return interfaceIdPattern.matcher(response).matches();
    }

    @Override
    public boolean isLimiterResponse(String response) {
        try {
            String[] parts = response.split(" ");
            return (parts.length == 3) && (Integer.parseInt(parts[1], 16) == 0x1f);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean isLockResponse(String response) {
        return lockPattern.matcher(response).matches();
    }

    @Override
    public boolean isMonitorMixResponse(String response) {
        try {
            String[] parts = response.split(" ");
            return (parts.length == 3) && (Integer.parseInt(parts[1], 16) == 0x22);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public int decodeMonitorMixResponse(String response) throws DspResponseException {
        final String[] levels = getMonitorMixLevels();

        String[] parts = response.split(" ");
        // Same register check as isMonitorMixResponse, but here the value token is trimmed and
        // compared ignoring case.
        if ((parts.length == 3) && (Integer.parseInt(parts[1], 16) == 0x22)) {
            String modeValue = parts[2].trim();
            for (int i = 0; i < levels.length; i++) {
                if (modeValue.equalsIgnoreCase(levels[i])) {
                    // Spreads the indexes evenly over 0 to 100: with five levels the step is 100 /
                    // 4 = 25, so index 2 returns 50.
                    return Math.round(100f / (levels.length - 1) * i);
                }
            }
        }
        // Reached for the wrong token count, another register, or a value missing from the table.
        throw new DspResponseException("decodeMonitorMixResponse(): invalid response: '" + response + "'");
    }

    @Override
    public boolean isBypassResponse(String response) {
        return micMutePattern.matcher(response).matches();
    }

    @Override
    public Command buildDspVersionQuery() {
        // Sends the bare key bytes without buildRawCommand and arms no timer, unlike the package
        // version query.
        return new Command("dspVersion".getBytes(), 100);
    }

    @Override
    public boolean isPkgVersionResponse(String response) {
        return pkgVersionPattern.matcher(response).matches();
    }

    @Override
    public boolean isSapSerialNumberResponse(String response) {
        return sapSerialNumPattern.matcher(response).matches();
    }

    @Override
    public boolean hasFeature(AppServices.Feature feature) {
        // Thirteen features are listed; any other value falls through to default and returns
        // false.
        switch (feature) {
            case MUTE:
            case LOCK:
            case FW_VERSION:
            case DSP_VERSION:
            case PKG_VERSION:
            case SERIAL_NUMBER:
            case SAP_SERIAL_NUMBER:
            case GAIN:
            case VOLUME:
            case COMPRESSOR:
            case LIMITER:
            case MONITOR_MIX:
            case INTERFACE_ID:
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean isSerialNumberResponse(String response) {
        return serialNumPattern.matcher(response).matches();
    }

    @Override
    public Command buildFwVersionQuery() {
        return new Command("fwVersion".getBytes(), 100);
    }

    @Override
    public Command buildGainQuery() {
        return new Command(buildRawCommand("inputGain"), 100);
    }

    @Override
    public Command buildSetGain(float gain) {
        // Clamps to the 0 to 36 range that getMinGain and getMaxGain report before the value is
        // rounded.
        if (gain < 0.0f) {
            gain = 0.0f;
        } else if (gain > 36.0f) {
            gain = 36.0f;
        }

        // round to a multiple of 1.5
        gain = Math.round(gain / 1.5f) * 1.5f;

        // Example: 10 dB gives 10 / 1.5 = 6.67, which rounds to 7, and 7 * 1.5 = 10.5 is sent as
        // "10.5". Locale.US keeps the dot that inputGainPattern expects, whatever the device's
        // locale.
        String gainValue = String.format(Locale.US, "%.1f", gain);
        return new Command(buildRawCommandWithArgument("inputGain", gainValue), 100);
    }

    @Override
    public boolean isVolumeResponse(String response) {
        return volumePattern.matcher(response).matches();
    }

    @Override
    public Command buildInterfaceIdQuery() {
        synchronized (this) {
            // Only the first unanswered query arms a timer, so repeated queries leave the deadline
            // counting from that first one.
            if (interfaceIdTimer == null) {
                interfaceIdTimer = new Timer();
                // Passes this object to the task, which runs after 10000 ms unless a matching
                // decode or stopThreads cancels the timer first.
                interfaceIdTimer.schedule(new ExpireAckTask(this), 10000);
            }
        }
        return new Command("interfaceId".getBytes(), 100);
    }

    @Override
    public Command buildLimiterQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0x1f)), 100);
    }

    @Override
    public Command buildSetLimiter(AppServices.Switch2 state) {
        // Register 0x1f takes 00000001 for ON and 00000000 for any other state, the only two
        // values decodeLimiterResponse accepts.
        String modeValue = (state == AppServices.Switch2.ON) ? "00000001" : "00000000";
        return new Command(buildSetBlockCommand(Integer.toHexString(0x1f), modeValue), 100);
    }

    @Override
    public Command buildLockQuery() {
        return new Command(buildRawCommand("lock"), 100);
    }

    @Override
    public AppServices.CompressorMode decodeCompressorModeResponse(String response) throws DspResponseException {
        AppServices.CompressorMode mode;
        String[] parts = response.split(" ");
        // The value token is compared exactly, with no trim or case folding, unlike in
        // decodeMonitorMixResponse.
        if ((parts.length == 3) && (Integer.parseInt(parts[1], 16) == 0x19)) {
            mode = null;
            String modeValue = parts[2];
            for (int i = 0; i < compressorLevelCodes.length; i++) {
                if (compressorLevelCodes[i].equals(modeValue)) {
                    // Table index i is the ordinal, so values()[i] is the mode that
                    // buildSetCompressorMode encodes with the same code.
                    mode = AppServices.CompressorMode.values()[i];
                    break;
                }
            }
            if (mode != null) return mode;
        }
        throw new DspResponseException("decodeCompressorLevelResponse(): invalid response: '" + response + "'");
    }

    @Override
    public Command buildSetLock(AppServices.Switch2 state) {
        final String modeValue = (state == AppServices.Switch2.ON) ? "on" : "off";
        // Builds "lock on" or "lock off" directly instead of going through
        // buildRawCommandWithArgument.
        byte[] message = String.format("%s %s", "lock", modeValue).getBytes();
        return new Command(message, 100);
    }

    @Override
    public Command buildMonitorMixQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0x22)), 100);
    }

    @Override
    public Command buildSetMonitorMix(int value) {
        final String[] levels = getMonitorMixLevels();
        // Percent to index: with five levels, 60 gives 60 * 4 / 100 = 2.4, which rounds to index
        // 2. Values outside 0 to 100 give an index outside levels, so callers must stay in that
        // range.
        String value_ = levels[Math.round((float) value * (levels.length - 1) / 100)];
        return new Command(buildSetBlockCommand(Integer.toHexString(0x22), value_), 100);
    }

    @Override
    public String decodeDspVersionResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = dspVersionPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("response doesn't match pattern: " + response);
            }
            return recv.group(1);
        } catch (Exception e) {
            throw new DspResponseException("decodeDspVersionResponse: " + e.getMessage());
        }
    }

    @Override
    public Command buildSetPower(AppServices.Switch2 state) {
        String modeValue = (state == AppServices.Switch2.ON) ? "on" : "off";
        // Power is written through the micMute key, the same key that decodeBypassResponse reads.
        byte[] message = String.format("%s %s", "micMute", modeValue).getBytes();
        return new Command(message, 100);
    }

    @Override
    public void stopThreads() {
        // Clears the boot timer held outside this class first, then each query deadline in turn.
        cancelBootTimer();
        stopPkgVersionTimer();
        stopSerialNumTimer();
        // The SAP serial and interface id deadlines end with the device too; firing later, they
        // would report a blank value for a device that is gone.
        synchronized (this) {
            if (sapSerialNumTimer != null) {
                sapSerialNumTimer.cancel();
                sapSerialNumTimer = null;
            }
            if (interfaceIdTimer != null) {
                interfaceIdTimer.cancel();
                interfaceIdTimer = null;
            }
        }
    }

    @Override
    public Command buildPkgVersionQuery() {
        synchronized (this) {
            if (pkgVersionTimer == null) {
                pkgVersionTimer = new Timer();
                // Same arm-once rule as buildInterfaceIdQuery; decodePkgVersionResponse or
                // stopPkgVersionTimer cancels this timer.
                pkgVersionTimer.schedule(new ExpireResponseTask(this), 10000);
            }
        }
        return new Command("pkgVersion".getBytes(), 100);
    }

    @Override
    public String decodeFwVersionResponse(String response) throws DspResponseException {
        try {
            Matcher recv = fwVersionPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("response doesn't match pattern: " + response);
            }
            return recv.group(1);

        } catch (Exception e) {
            throw new DspResponseException("decodeFwVersionResponse: " + e.getMessage());
        }
    }

    @Override
    public Command buildSapSerialQuery() {
        synchronized (this) {
            if (sapSerialNumTimer == null) {
                sapSerialNumTimer = new Timer();
                // Armed once per unanswered SAP serial query; a matching
                // decodeSapSerialNumberResponse or stopThreads cancels it.
                sapSerialNumTimer.schedule(new ExpireStatusTask(this), 10000);
            }
        }
        return new Command("getSAPSN".getBytes(), 100);
    }

    @Override
    public float decodeGainResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = inputGainPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("decodeGainResponse: response doesn't match pattern");
            }

            // As with volume, a reply like inputGain=dB passes the pattern but fails in
            // parseFloat, and the catch turns that into DspResponseException.
            return Float.parseFloat(recv.group(1));
        } catch (Exception e) {
            throw new DspResponseException("decodeGainResponse: " + e.getMessage());
        }
    }

    @Override
    public Command buildSerialQuery() {
        synchronized (this) {
            if (serialNumTimer == null) {
                serialNumTimer = new Timer();
                // Armed once per unanswered serial query; decodeSerialNumberResponse cancels it
                // through stopSerialNumTimer.
                serialNumTimer.schedule(new ExpireReplyTask(this), 10000);
            }
        }
        return new Command("serialNum".getBytes(), 100);
    }

    @Override
    public String decodeInterfaceIdResponse(String response) throws DspResponseException {
        try {
            final Matcher recv = interfaceIdPattern.matcher(response);
            if (!recv.matches()) {
                throw new DspResponseException("decodeInterfaceIdResponse: response doesn't match pattern");
            }

            // The interface id deadline is cleared only after the reply matched, under the same
            // monitor that buildInterfaceIdQuery uses to arm it.
            synchronized (this) {
                if (interfaceIdTimer != null) {
                    interfaceIdTimer.cancel();
                    interfaceIdTimer = null;
                }
            }

            return recv.group(1);
        } catch (Exception e) {
            throw new DspResponseException("decodeInterfaceIdResponse: " + e.getMessage());
        }
    }

    @Override
    public AppServices.Switch2 decodeLimiterResponse(String response) throws DspResponseException {
        // replace NUL characters before splitting
        String[] parts = response.replace((char) 0, ' ').split(" ");
        // Takes the last token and ignores the register token. split drops trailing empty strings,
        // so a reply ending in 00000001 and a NUL byte still gives ON.
        final String modeValue = parts[parts.length - 1];
        if ("00000001".equals(modeValue)) {
            return AppServices.Switch2.ON;
        } else if ("00000000".equals(modeValue)) {
            return AppServices.Switch2.OFF;
        }

        throw new DspResponseException("decodeLimiterResponse: invalid response '" + response + "'");
    }

    @Override
    public AppServices.Switch2 decodeLockResponse(String response) throws DspResponseException {
        final Matcher recv = lockPattern.matcher(response);
        if (!recv.matches()) {
            throw new DspResponseException("decodeLockResponse: response doesn't match pattern");
        }

        // The pattern allows only on or off, so anything other than on gives OFF.
        return recv.group(1).equals("on") ? AppServices.Switch2.ON : AppServices.Switch2.OFF;
    }

}
