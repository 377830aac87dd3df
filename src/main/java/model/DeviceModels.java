package model;

import dsp.AppServices;

/**
 * The microphone models by USB vendor and product id. The DSP layer uses them directly, and
 * checks.CollectionChecks builds the screens' device rules on them. The "Connected" checks look at
 * the microphone AppServices is connected to; a preview does not count.
 */
public final class DeviceModels {
    public static final int VENDOR_ID = 5357;
    public static final int MV5 = 4096;
    public static final int MV51 = 4098;
    public static final int MVI = 4099;
    public static final int MV88_PLUS = 4113;
    public static final int MV7 = 4114;

    private DeviceModels() {
    }

    public static boolean isMv5(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == MV5;
    }

    public static boolean isMv51(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == MV51;
    }

    public static boolean isMvi(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == MVI;
    }

    public static boolean isMv88Plus(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == MV88_PLUS;
    }

    public static boolean isMv7(int vendorId, int productId) {
        return vendorId == VENDOR_ID && productId == MV7;
    }

    /**
     * The MV7, whose mode changes are logged.
     */
    public static boolean tracksModeChanges(int vendorId, int productId) {
        return isMv7(vendorId, productId);
    }

    /**
     * @return the model name, or null for a device that is none of the microphones
     */
    public static String getModelName(int vendorId, int productId) {
        if (vendorId != VENDOR_ID) {
            return null;
        }
        switch (productId) {
            case MV5:
                return "MV5";
            case MV51:
                return "MV51";
            case MVI:
                return "MVi";
            case MV88_PLUS:
                return "MV88+";
            case MV7:
                return "MV7";
            default:
                return null;
        }
    }

    /**
     * One of the microphones is connected.
     */
    public static boolean isDeviceConnected() {
        AppServices.DspControl device = AppServices.connectedDevice;
        return getModelName(device.getVendorId(), device.getProductId()) != null;
    }

    public static boolean isMv88PlusConnected() {
        AppServices.DspControl device = AppServices.connectedDevice;
        return isMv88Plus(device.getVendorId(), device.getProductId());
    }

    public static boolean isMv7Connected() {
        AppServices.DspControl device = AppServices.connectedDevice;
        return isMv7(device.getVendorId(), device.getProductId());
    }
}
