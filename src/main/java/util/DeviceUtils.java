package util;

/**
 * Rules about what a microphone model offers.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * Auto level (the DSP picks gain, compressor, limiter and EQ) is the MV7's: its mode tabs
     * switch between auto and manual. Every MV7 firmware the app knows has it.
     *
     * @param modelName the model name, as CollectionChecks.getDeviceKey gives it
     */
    public static boolean supportsAutoMode(String modelName, String firmwareVersion) {
        return "MV7".equals(modelName);
    }
}
