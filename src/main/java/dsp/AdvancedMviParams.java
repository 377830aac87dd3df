/*
 * Adapts the base device protocol to a DSP whose version is read from two memory addresses and
 * whose boost level lives in one of two blocks. The version is built up across calls.
 * buildDspVersionQuery asks for whichever address is still unread, and decodeDspVersionResponse
 * stores each reply and requests the next. Only when both words are known does it map them to a
 * version string. Boost handling depends on boostEnabled, which each decoded boost reply sets and
 * which then picks the block and code table used by later queries and sets.
 */
package dsp;

import android.util.Log;

import dsp.AdvancedParamsBase.Command;
import dsp.AdvancedParamsBase.DspResponseException;

public class AdvancedMviParams extends BaseDevice {

    /**
     * Index i holds the block 2B value for the BoostLevel with ordinal i; decoding and setting
     * both rely on this order.
     */
    public static final String[] boostCommands = {
            "00800000007FF25900000DA7",
            "05000000007FF25900000DA7",
    };

    /**
     * Same ordinal-to-value mapping as boostCommands, used for block 04.
     */
    public static final String[] boostLevelCodes = {
            "0808",
            "1010"
    };

    /**
     * Raw words read from the first and second address, where 0 means not yet read. A reply whose
     * four bytes are all zero therefore counts as missing, and that address is asked for again.
     */
    public long versionReplyA = 0L;
    public long versionReplyB = 0L;
    /**
     * Null while the boost block is unknown; true selects block 2B with boostCommands, false
     * selects block 04 with boostLevelCodes.
     */
    public Boolean boostEnabled = null;

    /**
     * Returns the code unchanged when it is one of the listed firmware codes and 0 otherwise, so
     * an unlisted word loses to a listed one in the Math.max below.
     */
    public final long normalizeVersionCode(long version) {
        final long knownFwVersions[] =
                {0x01000001, 0x01000163};
        for (long knownFwVersion : knownFwVersions) {
            if (version == knownFwVersion) {
                return version;
            }
        }
        return 0;
    }

    /**
     * Reads a big-endian word from space-separated fields 3 to 6; for example "2180: AA BB 01 00
     * 01 63" gives 0x01000163. Fewer than seven fields yields 0.
     */
    public final long parseVersionBytes(String response) {
        long version = 0;
        String[] fields = response.split(" ");
        int bytesStart = 3;
        int bytesEnd = bytesStart + 4;
        if (fields.length >= (bytesEnd)) {
            for (int i = bytesStart; i < bytesEnd; i++) {
                version <<= 8;
                version = version | (Long.parseLong(fields[i].trim(), 16) & 0xFF);
            }
        }
        return version;
    }

    @Override
    public boolean hasFeature(AppServices.Feature feature) {
        // BOOST is added on top of whatever the base device supports.
        switch (feature) {
            case BOOST:
                return true;
        }
        return super.hasFeature(feature);
    }

    @Override
    public Command buildFwVersionQuery() {
        // No query is sent. A fixed version is stored and announced at once, and the null return
        // tells the caller there is nothing to queue.
        fwVersion = "1.0.4.0";
        notifyFwVersion();
        return null;
    }

    @Override
    public String decodeFwVersionResponse(String response)
            throws DspResponseException {
        // The version is raised only once; the same reply arriving after that falls through to the
        // exception.
        if (response.equals("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F") &&
                !"1.0.8.0".equals(fwVersion)) {
            fwVersion = "1.0.8.0";
            return "1.0.8.0";
        }
        throw new DspResponseException(response);
    }

    @Override
    public boolean isFwVersionResponse(String response) {
        return response.equals("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
    }

    @Override
    public boolean isDspVersionResponse(String response) {
        String[] fields = response.split(" ");
        return fields[0].matches("^[0-9,A-F][0-9,A-F][0-9,A-F][0-9,A-F]:");
    }

    @Override
    public Command buildDspVersionQuery() {
        if (versionReplyA == 0L) {
            // Reads 0x10 bytes at the first address until its word is known, then at the second;
            // returns null once both are stored.
            return new Command(buildGetEeCommand(0x00002180, 0x00000010), 200);
        } else if (versionReplyB == 0L) {
            return new Command(buildGetEeCommand(0x00005D80, 0x00000010), 200);
        }
        return null;
    }

    @Override
    public String decodeDspVersionResponse(String response)
            throws DspResponseException {
        String[] lines = response.split("\n");
        // Only the last line carries the address prefix. A line without exactly one colon leaves
        // addr at 0, so neither word is updated.
        String[] fields = lines[lines.length - 1].trim().split(":");
        long addr = 0L;
        if (fields.length == 2) {
            addr = Long.valueOf(fields[0], 16);
        }
        if (addr == 0x00002180) {
            versionReplyA = parseVersionBytes(response);
        } else if (addr == 0x00005D80) {
            versionReplyB = parseVersionBytes(response);
        }
        if ((versionReplyA != 0L) && (versionReplyB != 0L)) {
            long version = Math.max(
                    normalizeVersionCode(versionReplyA),
                    normalizeVersionCode(versionReplyB));

            String resultVersion;
            if (version == 0) {
                resultVersion = "1.0.0.1";  // default value
                Log.w("AdvancedParamsMVi", "dspVersionCallback: Unknown version='" +
                        response + "'. Returning default value.");
            } else {
                resultVersion = (version == 0x01000001) ? "1.0.0.1" : "1.0.1.99";
            }
            return resultVersion;
        } else {
            // getDspVersion asks for the address still missing. The exception tells the caller
            // this partial reply is not a final version.
            getDspVersion();
            throw new DspResponseException(
                    "dspVersionCallback: waiting for additional info");
        }
    }

    @Override
    public boolean isBoostLevelResponse(String response) {
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            try {
                int blockId = Integer.parseInt(fields[1], 16);
                return (blockId == 0x2B) || (blockId == 0x4);
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    @Override
    public AppServices.BoostLevel decodeBoostLevelResponse(String _response)
            throws DspResponseException {
        String[] fields = _response.split(" ");

        if (_response.contains("Not valid")) {
            throw new DspResponseException("boostLevel(): invalid response=" + _response);
        }

        AppServices.BoostLevel level = null;
        if (fields.length == 3) {
            String targetStr = fields[2];
            // A reply from block 2B means boost mode is on. Its value is looked up by position in
            // boostCommands, and an unmatched value gives UNKNOWN rather than an error.
            if (fields[1].equals("2B")) {
                boostEnabled = true;
                for (int i = 0; i < boostCommands.length; ++i) {
                    if (boostCommands[i].equals(targetStr)) {
                        level = AppServices.BoostLevel.values()[i];
                        break;
                    }
                }
                if (level == null) {
                    level = AppServices.BoostLevel.UNKNOWN;
                }
            } else if (fields[1].equals("04")) {
                boostEnabled = false;
                for (int i = 0; i < boostLevelCodes.length; ++i) {
                    if (boostLevelCodes[i].equals(targetStr)) {
                        level = AppServices.BoostLevel.values()[i];
                        break;
                    }
                }
                if (level == null) {
                    level = AppServices.BoostLevel.UNKNOWN;
                }
            }
        }
        // level is still null only when the reply lacks three fields or names neither block.
        if (level != null) {
            return level;
        }

        throw new DspResponseException("boostLevel(): invalid response=" + _response);
    }

    @Override
    public AppServices.BoostLevel getBoost() {
        if (boostEnabled == null) {
            // With the mode unknown, both blocks are read; each decoded reply sets boostEnabled,
            // so the later one wins.
            enqueueCommand(new Command(buildGetBlockCommand("04"), 100));
            enqueueCommand(new Command(buildGetBlockCommand("2B"), 100));
        }
        return super.getBoost();
    }

    @Override
    public Command buildBoostLevelQuery() {
        // Identity comparison with Boolean.TRUE and FALSE holds because boostEnabled is only
        // assigned boolean literals, which autobox to those constants.
        if (boostEnabled == Boolean.TRUE) {
            return new Command(buildGetBlockCommand("2B"), 100);
        } else if (boostEnabled == Boolean.FALSE) {
            return new Command(buildGetBlockCommand("04"), 100);
        }
        return null;
    }

    @Override
    public Command buildSetBoostLevel(AppServices.BoostLevel value) {
        String blockValue;
        String blockId;
        if (boostEnabled == Boolean.TRUE) {
            // The ordinal must be 0 or 1 because both tables have two entries, and any other level
            // throws ArrayIndexOutOfBoundsException. Null is returned while the mode is unknown.
            blockValue = boostCommands[value.ordinal()];
            blockId = "2B";
        } else if (boostEnabled == Boolean.FALSE) {
            blockValue = boostLevelCodes[value.ordinal()];
            blockId = "04";
        } else {
            return null;
        }

        return new Command(buildSetBlockCommand(blockId, blockValue), 100);
    }

    @Override
    public void resetState() {
        super.resetState();

        // Cleared so the next buildDspVersionQuery starts again from the first address;
        // boostEnabled is kept.
        versionReplyA = 0L;
        versionReplyB = 0L;
    }

    @Override
    public void onDspModeChanged() {
        limiter = AppServices.Switch2.UNKNOWN;
        compressorMode = AppServices.CompressorMode.UNKNOWN;

        notifyLimiter();
        notifyCompressorMode();
        // boostEnabled is kept, so getBoost re-queries the blocks only if the mode was never
        // learned.
        boostLevel = AppServices.BoostLevel.UNKNOWN;
        getBoost();
    }

    @Override
    public String getInputName(int input) {
        switch (input) {
            // Inputs 6 and 7 get a fixed label; all others use the base naming.
            case 6:
            case 7:
                return "Instrument";
        }
        return super.getInputName(input);
    }
}
