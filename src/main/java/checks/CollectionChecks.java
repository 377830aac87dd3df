package checks;

import android.content.SharedPreferences;
import android.os.Build;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.usbaudiolib.AudioDevice;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.AudioDeviceWrapper;
import model.DeviceModels;

/**
 * Index checks for the list classes, the device rules by USB vendor and product id, and the checks
 * on the app's state. The no-argument device checks look at AudioDeviceManager.INSTANCE.device.
 */
public final class CollectionChecks {
    // USB vendor id of the microphones and their product ids, one per model (model.DeviceModels)
    public static final int VENDOR_ID = DeviceModels.VENDOR_ID;
    public static final int MV5 = DeviceModels.MV5;
    public static final int MV51 = DeviceModels.MV51;
    public static final int MVI = DeviceModels.MVI;
    public static final int MV88_PLUS = DeviceModels.MV88_PLUS;
    public static final int MV7 = DeviceModels.MV7;

    private CollectionChecks() {
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= index < size.
     */
    public static void checkElementIndex(int index, int size) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= index <= size, so the end position is valid.
     */
    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
    }

    /**
     * Checks the range fromIndex (inclusive) to toIndex (exclusive) of a list of the given size.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Little-endian unsigned 16-bit value at offset, as ZIP headers store it.
     */
    public static int readUInt16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }

    /**
     * Little-endian unsigned 32-bit value at offset.
     */
    public static long readUInt32(byte[] buffer, int offset) {
        return readUInt16(buffer, offset) | ((long) readUInt16(buffer, offset + 2) << 16);
    }

    // Rules by vendor and product id

    public static boolean isMv88Device(int vendorId, int productId) {
        return DeviceModels.isMv88Plus(vendorId, productId);
    }

    public static boolean isMv7Device(int vendorId, int productId) {
        return DeviceModels.isMv7(vendorId, productId);
    }

    /**
     * One of the five microphones the app supports.
     */
    public static boolean isSupportedDevice(int vendorId, int productId) {
        return DeviceModels.getModelName(vendorId, productId) != null;
    }

    /**
     * The supported microphones, for which no USB permission is asked on attach.
     */
    public static boolean containsDevice(int vendorId, int productId) {
        return isSupportedDevice(vendorId, productId);
    }

    public static boolean isKnownProduct(int vendorId, int productId) {
        return isSupportedDevice(vendorId, productId);
    }

    /**
     * The models whose firmware the app does not update: MV5, MV51 and MVi.
     */
    public static boolean isKnownDevice(int vendorId, int productId) {
        return vendorId == VENDOR_ID && (productId == MV5 || productId == MV51 || productId == MVI);
    }

    /**
     * A device of the same vendor that is none of the supported microphones.
     */
    public static boolean isUnsupportedDevice(int vendorId, int productId) {
        return vendorId == VENDOR_ID && !isSupportedDevice(vendorId, productId);
    }

    /**
     * Every device but the MV88+ and MV7, whose gain is set through their DSP; the others take
     * their gain from the USB audio device itself.
     */
    public static boolean isFixedGainDevice(int vendorId, int productId) {
        return !isMv88Device(vendorId, productId) && !isMv7Device(vendorId, productId);
    }

    /**
     * The MV5, the model with three modes: speech, acoustic and flat are modes 1 to 3, where the
     * others have five (speech, singing, acoustic, band, flat).
     */
    public static boolean isDualInput(int vendorId, int productId) {
        return DeviceModels.isMv5(vendorId, productId);
    }

    /**
     * The model name, or null for a device that is not a supported microphone.
     */
    public static String getDeviceKey(int vendorId, int productId) {
        return DeviceModels.getModelName(vendorId, productId);
    }

    // Rules for the current device

    /**
     * The product id of the current device when it is one of the supported microphones (a mic
     * preview included), else -1.
     */
    private static int currentModel() {
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        if (device != null && isSupportedDevice(device.getVendId(), device.getProdId())) {
            return device.getProdId();
        }
        return -1;
    }

    /**
     * A supported microphone is connected over USB; a mic preview does not count.
     */
    public static boolean isMicConnected() {
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        return device != null && device.isUsb() && currentModel() != -1;
    }

    /**
     * No microphone is connected.
     */
    public static boolean isEmpty() {
        return !isMicConnected();
    }

    /**
     * A supported microphone is connected (one plugged in, or one previewed), so its DSP settings
     * apply.
     */
    public static boolean hasMicDsp() {
        return currentModel() != -1;
    }

    /**
     * The current device reports firmware versions, as every supported microphone does.
     */
    public static boolean hasDeviceInfo() {
        return currentModel() != -1;
    }

    /**
     * The current device has the input details and settings that analytics report.
     */
    public static boolean hasExtendedInfo() {
        return currentModel() != -1;
    }

    /**
     * The MV88+ and the MV7 take their firmware as packages and report a package version.
     */
    public static boolean usesPackageVersion() {
        int model = currentModel();
        return model == MV88_PLUS || model == MV7;
    }

    /**
     * The package version stands in for the DSP version on the models that use packages.
     */
    public static boolean hidesDspVersion() {
        return usesPackageVersion();
    }

    /**
     * The models with a firmware updater: MV88+ and MV7.
     */
    public static boolean isDspCapable() {
        int model = currentModel();
        return model == MV88_PLUS || model == MV7;
    }

    /**
     * The MV88+, the older of the two updatable models.
     */
    public static boolean isLegacyDevice() {
        return currentModel() == MV88_PLUS;
    }

    /**
     * The MV7, which needs a while after connecting before it takes settings.
     */
    public static boolean needsDelayedPrompt() {
        return currentModel() == MV7;
    }

    /**
     * The MV88+ sets its gain in 1.5 dB steps.
     */
    public static boolean hasCoarseGainSteps() {
        return currentModel() == MV88_PLUS;
    }

    /**
     * The MV7 sets its gain in 1.5 dB steps.
     */
    public static boolean hasWideGainSteps() {
        return currentModel() == MV7;
    }

    /**
     * A microphone preview is showing: the current device is the wrapper the demo mode puts in.
     */
    public static boolean isDemoMode() {
        return AudioDeviceManager.INSTANCE.device instanceof AudioDeviceWrapper;
    }

    /**
     * The current device is open.
     */
    public static boolean isEnabled() {
        AudioDevice device = AudioDeviceManager.INSTANCE.device;
        return device != null && device.isOpen();
    }

    /**
     * The built-in gain is kept aside while a supported microphone is in use.
     */
    public static boolean shouldResetBuiltInGain() {
        return isMicConnected();
    }

    /**
     * A recording has started: the "IsRecordingStarted" flag of the app's preferences.
     */
    public static boolean isActive() {
        SharedPreferences prefs = MotivApplication.prefs;
        return prefs != null && prefs.getBoolean("IsRecordingStarted", false);
    }

    /**
     * Playback resumes only while no recording has started.
     */
    public static boolean shouldResume() {
        return !isActive();
    }

    /**
     * The external mic notice is not shown while a recording runs.
     */
    public static boolean isExtMicNoticeDisabled() {
        return isActive();
    }

    /**
     * From Android 6 the do-not-disturb state is checked; before it, airplane mode.
     */
    public static boolean useDoNotDisturb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
