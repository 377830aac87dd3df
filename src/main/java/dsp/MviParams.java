package dsp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dsp.AdvancedParamsBase.OutputThread;
import dsp.AdvancedParamsBase.Command;
import dsp.AdvancedParamsBase.Pair;
import dsp.AdvancedParamsBase.DspResponseException;

public class MviParams extends MixerProtocolBase {
    public static final String[] presetNames =
            {"Vocal", "Sing", "Acoustic", "Band", "Flat"};

    public static final Pattern dspModePattern = Pattern.compile("dspMode=([0-9])");

    public static final String[] eqGainCodes = {
            "00000000",
            "00000001",
            "00000002",
            "00000003",
            "00000004",
            "00000005",
            "00000006",
            "00000007",
            "00000004"
    };

    public static final String[] stereoModeCodes = {
            "00800000000000000000000000000000",
            "00000000008000000000000000000000",
            "00000000000000000080000000000000",
            "00000000000000000000000000800000",
            "ffffffff"
    };

    public static final String[] stereoWidthCodes = {
            "0000000A",
            "00000009",
            "00000008",
            "00000007",
            "00000006",
            "00000005",
            "00000004",
            "00000003",
            "00000002",
            "00000001",
            "00000000",
            "ffffffff"
    };

    // command responses
    public static final Pattern noReplyPattern = Pattern.compile("\\[No Reply]");
    public static final Pattern failedPattern = Pattern.compile("\\[Failed]");
    public static final Pattern hostPattern = Pattern.compile("host=(.*)");
    public static final Pattern inDepthPattern = Pattern.compile("inDepth=(.*)");
    public static final Pattern helpPattern =
            Pattern.compile("Enter 'help' or '\\?' for help\\.");
    public static final Pattern noSuchCommandPattern =
            Pattern.compile("No such command:(.*)");
    public static final Pattern suPattern = Pattern.compile("su=(.*)");
    public static final Pattern currentRatePattern = Pattern.compile("CurrentRate=(.*)");
    public static final Pattern cleanUsbBufferPattern = Pattern.compile("cleanUsbBuffer");
    public static final Pattern lockedPattern = Pattern.compile("Locked");
    public static final Pattern audioMutePattern = Pattern.compile("audioMute=(.*)");

    public static final String[] versionRequests = {
            "000020C5004026E7",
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
            "00287A27004026E7",
            "0032F52D004026E7",
            "004026E7004026E7",
            "004026E70032F52D",
            "004026E700287A27",
            "004026E7002026F3",
            "004026E700198A13",
            "004026E700144961",
            "004026E700101D3F",
            "004026E7000B6873",
            "004026E700081385",
            "004026E70005B7B1",
            "004026E700040C37",
            "004026E700020756",
            "004026E700010449",
            "004026E7000020C5"};

    @Override
    public boolean shouldMonitorDevice() {
        return false;
    }

    @Override
    public boolean isIgnoredResponse(String response) {
        return noReplyPattern.matcher(response).matches()
                || failedPattern.matcher(response).matches()
                || hostPattern.matcher(response).matches()
                || inDepthPattern.matcher(response).matches()
                || helpPattern.matcher(response).matches()
                || noSuchCommandPattern.matcher(response).matches()
                || suPattern.matcher(response).matches()
                || currentRatePattern.matcher(response).matches()
                || cleanUsbBufferPattern.matcher(response).matches()
                || lockedPattern.matcher(response).matches()
                || audioMutePattern.matcher(response).matches();
    }

    @Override
    public boolean hasFeature(AppServices.Feature feature) {
        switch (feature) {
            case MODE:
            case EQ:
            case STEREO_MODE:
            case STEREO_WIDTH:
            case STEREO_SWAP:
            case HPF:
                return true;
        }
        return super.hasFeature(feature);
    }

    @Override
    public String getInputName(int preset) {
        return ((preset > 0) && (preset <= presetNames.length))
                ? presetNames[preset - 1] : "N/A";
    }

    @Override
    public boolean isEqResponse(String response) {
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int blockId = 0;
            try {
                blockId = Integer.parseInt(fields[1], 16);
            } catch (NumberFormatException ignored) {
            }
            return (19 <= blockId && blockId < 24);
        }
        return false;
    }

    @Override
    public Command buildEqQuery(int band) {
        String blockIdStr = Integer.toHexString((band - 1) + 19).toUpperCase();
        return new Command(buildGetBlockCommand(blockIdStr), 100);
    }

    @Override
    public Command buildSetEq(int band, AppServices.EqBandType level) {
        String blockIdStr = Integer.toHexString((band - 1) + 19).toUpperCase();
        String valueStr = eqGainCodes[level.ordinal()];
        return new Command(buildSetBlockCommand(blockIdStr, valueStr), 100);
    }

    @Override
    public Pair<Integer, AppServices.EqBandType> decodeEqResponse(String response)
            throws DspResponseException {

        final String RESPONSE_ERROR =
                "decodeEqResponse(): invalid response: '" + response + "'";
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int band = Integer.parseInt(fields[1].trim(), 16) - 19;
            String hexValue = fields[2];
            if (0 <= band && band <= 4) {
                AppServices.EqBandType valueType = null;

                for (int i = 0; i < eqGainCodes.length; ++i) {
                    if (eqGainCodes[i].equals(hexValue)) {
                        valueType = AppServices.EqBandType.values()[i];
                        break;
                    }
                }
                if (valueType == AppServices.EqBandType.OFF) {
                    valueType = AppServices.EqBandType.PLUS_0DB;
                }
                if (valueType != null) {
                    return new Pair(band, valueType);
                }
            }
        }
        throw new DspResponseException(RESPONSE_ERROR);
    }

    @Override
    public boolean isStereoModeResponse(String response) {
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int blockId = 0;
            try {
                blockId = Integer.parseInt(fields[1], 16);
            } catch (NumberFormatException ignored) {
            }
            return blockId == 7;
        }
        return false;
    }

    @Override
    public Command buildStereoModeQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0x7)), 100);
    }

    @Override
    public Command buildSetStereoMode(AppServices.StereoMode value) {
        String blockIdStr = Integer.toHexString(0x7);
        String valueStr = stereoModeCodes[value.ordinal()];
        return new Command(buildSetBlockCommand(blockIdStr, valueStr), 100);
    }

    @Override
    public AppServices.StereoMode decodeStereoModeResponse(String response)
            throws DspResponseException {

        final String RESPONSE_ERROR =
                "decodeStereoModeResponse(): invalid response: '" + response + "'";
        String[] fields = response.split(" ");

        int blockId = 0;
        if (fields.length == 3) {
            blockId = Integer.parseInt(fields[1], 16);
            String hexValue = fields[2].trim();
            if (blockId == 0x7) {
                AppServices.StereoMode value = null;
                for (AppServices.StereoMode mode : AppServices.StereoMode.values()) {
                    if (hexValue.equalsIgnoreCase(stereoModeCodes[mode.ordinal()])) {
                        value = mode;
                        break;
                    }
                }
                if (value != null) {
                    return value;
                }
            }
        }
        throw new DspResponseException(RESPONSE_ERROR);
    }

    @Override
    public String[] getMonitorMixLevels() {
        return versionRequests;
    }

    @Override
    public boolean isStereoWidthResponse(String response) {
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int blockId = 0;
            try {
                blockId = Integer.parseInt(fields[1], 16);
            } catch (NumberFormatException ignored) {
            }
            return blockId == 6;
        }
        return false;
    }

    @Override
    public Command buildStereoWidthQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0x6)), 100);
    }

    @Override
    public Command buildSetStereoWidth(AppServices.StereoWidth value) {
        String blockIdStr = Integer.toHexString(0x6);
        String valueStr = stereoWidthCodes[value.ordinal()];
        return new Command(buildSetBlockCommand(blockIdStr, valueStr), 100);
    }

    @Override
    public AppServices.StereoWidth decodeStereoWidthResponse(String response)
            throws DspResponseException {

        final String RESPONSE_ERROR =
                "decodeStereoWidthResponse(): invalid response: '" + response + "'";
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int blockId = Integer.parseInt(fields[1], 16);
            String hexValue = fields[2].trim();
            if (blockId == 0x6) {
                AppServices.StereoWidth valueType = null;
                for (AppServices.StereoWidth value : AppServices.StereoWidth.values()) {
                    if (hexValue.equalsIgnoreCase(stereoWidthCodes[value.ordinal()])) {
                        valueType = value;
                        break;
                    }
                }
                if (valueType != null) {
                    return valueType;
                }
            }
        }
        throw new DspResponseException(RESPONSE_ERROR);
    }

    @Override
    public boolean isStereoSwapResponse(String response) {
        String[] fields = response.split(" ");
        if (fields.length == 3) {
            int blockId = 0;
            try {
                blockId = Integer.parseInt(fields[1], 16);
            } catch (NumberFormatException ignored) {
            }
            return blockId == 10;
        }
        return false;
    }

    @Override
    public Command buildStereoSwapQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0xA)), 100);
    }

    @Override
    public Command buildSetStereoSwap(AppServices.Switch2 value) {
        String blockIdStr = Integer.toHexString(0xA);
        String valueStr = value == AppServices.Switch2.ON
                ? "00000000" + "00800000"
                : "00800000" + "00000000";
        return new Command(buildSetBlockCommand(blockIdStr, valueStr), 100);
    }

    @Override
    public AppServices.Switch2 decodeSwapStereoResponse(String response)
            throws DspResponseException {
        // null characters are treated as field separators
        String[] fields = response.replace('\u0000', ' ').split(" ");
        String resp = fields[fields.length - 1];
        if ("0000000000800000".equals(resp)) {
            return AppServices.Switch2.ON;
        } else if ("0080000000000000".equals(resp)) {
            return AppServices.Switch2.OFF;
        }
        throw new DspResponseException(
                "decodeSwapStereoResponse: invalid response '" + response + "'");
    }

    @Override
    public boolean isHpfResponse(String response) {
        try {
            String[] fields = response.split(" ");
            if (fields.length == 3) {
                int blockId = Integer.parseInt(fields[1], 16);
                return blockId == 32;
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    @Override
    public Command buildHpfQuery() {
        return new Command(buildGetBlockCommand(Integer.toHexString(0x20)), 100);
    }

    @Override
    public Command buildSetHpf(AppServices.HpfFrequency value) {
        String blockIdStr = Integer.toHexString(0x20);
        String valueStr;
        switch (value) {
            case HPF_OFF:
                valueStr = "00000004";
                break;
            case HPF_75HZ:
                valueStr = "00000001";
                break;
            case HPF_150HZ:
                valueStr = "00000000";
                break;
            default:
                return null;
        }
        return new Command(buildSetBlockCommand(blockIdStr, valueStr), 100);
    }

    @Override
    public AppServices.HpfFrequency decodeHpfResponse(String response)
            throws DspResponseException {
        // null characters are treated as field separators
        String[] fields = response.replace('\u0000', ' ').split(" ");
        String resp = fields[fields.length - 1];
        if ("00000004".equals(resp)) {
            return AppServices.HpfFrequency.HPF_OFF;
        } else if ("00000001".equals(resp)) {
            return AppServices.HpfFrequency.HPF_75HZ;
        } else if ("00000000".equals(resp)) {
            return AppServices.HpfFrequency.HPF_150HZ;
        }
        throw new DspResponseException(
                "decodeHpfResponse: invalid response '" + response + "'");
    }

    @Override
    public boolean isDspModeResponse(String response) {
        return dspModePattern.matcher(response).matches();
    }

    @Override
    public int decodeDspMode(String response) throws DspResponseException {
        try {
            Matcher m = dspModePattern.matcher(response);
            if (m.matches()) {
                return Integer.parseInt(m.group(1));
            } else {
                throw new DspResponseException(
                        "decodeModeResponse: response doesn't match pattern");
            }
        } catch (Exception e) {
            throw new DspResponseException("decodeModeResponse: " + e.getMessage());
        }
    }

    @Override
    public Command buildDspModeQuery() {
        return new Command(buildRawCommand("dspMode"), 100);
    }

    @Override
    public Command buildSetDspMode(int mode) {
        return new Command(buildRawCommandWithArgument("dspMode", Integer.toString(mode, 16)), 100);
    }

    @Override
    public void bootDsp() {
        // switch to the admin user first
        Command su = new Command("su adm\0".getBytes(), 100);

        if (connected) {
            OutputThread head = outputThread;
            if (head != null) {
                try {
                    head.queue.put(su);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // query the lock state; a locked DSP is unlocked around the boot
        // and locked again afterwards
        lock = AppServices.Switch2.UNKNOWN;
        Command isLocked = new Command(buildRawCommand("lock"), 100);

        if (connected) {
            OutputThread head = outputThread;
            if (head != null) {
                try {
                    head.queue.put(isLocked);
                } catch (InterruptedException ignored) {
                }
            }
        }

        for (int i = 0; i < 10 && lock == AppServices.Switch2.UNKNOWN; ++i) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                return;
            }
        }

        if (lock == AppServices.Switch2.ON) {
            Command unlock = buildSetLock(AppServices.Switch2.OFF);
            if (connected) {
                OutputThread head = outputThread;
                if (head != null) {
                    try {
                        head.queue.put(unlock);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                return;
            }
            super.bootDsp();
            Command lockC = buildSetLock(AppServices.Switch2.ON);
            if (connected) {
                OutputThread head = outputThread;
                if (head != null) {
                    try {
                        head.queue.put(lockC);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } else {
            super.bootDsp();
        }
    }

    @Override
    public void onDspModeChanged() {
        limiter = AppServices.Switch2.UNKNOWN;
        compressorMode = AppServices.CompressorMode.UNKNOWN;
        stereoWidth = AppServices.StereoWidth.UNKNOWN;
        stereoSwap = AppServices.Switch2.UNKNOWN;
        stereoMode = AppServices.StereoMode.UNKNOWN;
        monitorMix = null;

        notifyLimiter();
        notifyCompressorMode();
        notifyStereoWidth();
        notifyStereoSwap();
        notifyStereoMode();
        notifyMonitorMix();
        resetEq();
        getGain();
    }

    /**
     * Forgets the five EQ bands of the previous mode and asks the device for them again.
     */
    public void resetEq() {
        for (int band = 1; band <= 5; band++) {
            eqLevels[band - 1] = AppServices.EqBandType.UNKNOWN;
            getEqLevel(band);
        }
    }
}
