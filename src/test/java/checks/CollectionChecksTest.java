/*
 * Tests the static checks in CollectionChecks: index and range bounds, unsigned little-endian
 * reads, model tests by vendor and product id, and rules that follow the current device held in
 * AudioDeviceManager.INSTANCE.device. The last test switches that shared field between proxied USB
 * devices and an AudioDeviceWrapper, and clearDevice resets it after each test so that no device
 * leaks into the next.
 */
package checks;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;

import app.motiv.callbacks.AudioDeviceManager;
import app.motiv.callbacks.AudioDeviceWrapper;
import com.galrera.motiv.usbaudiolib.AudioDevice;

public class CollectionChecksTest {

    // A USB device that answers only its ids and isUsb.
    private static AudioDevice usbDevice(int vendorId, int productId) {
        // A dynamic proxy implements AudioDevice with no real device behind it: getVendId,
        // getProdId and isUsb answer, and every other method returns null, which the proxy turns
        // into a NullPointerException for any method with a primitive return type.
        return (AudioDevice) Proxy.newProxyInstance(AudioDevice.class.getClassLoader(), new Class<?>[] {AudioDevice.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getVendId": return vendorId;
                        case "getProdId": return productId;
                        case "isUsb": return true;
                        default: return null;
                    }
                });
    }

    @After
    public void clearDevice() {
        AudioDeviceManager.INSTANCE.device = null;
    }

    /**
     * The AssertionError from fail() is caught as well, but it is no instance of the expected
     * exception types, so assertTrue still fails and reports its text.
     */
    private static void assertThrows(Class<? extends Throwable> type, Runnable check) {
        try {
            check.run();
            fail("expected " + type.getSimpleName());
        } catch (Throwable e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void indexChecksRejectIndexesOutsideTheList() {
        // An element index must lie in 0..size-1: with size 3, index 2 passes and 3 and -1 throw.
        CollectionChecks.checkElementIndex(2, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkElementIndex(3, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkElementIndex(-1, 3));
        // The end position is valid for an iterator, one past it is not.
        CollectionChecks.checkPositionIndex(3, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkPositionIndex(4, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkPositionIndex(-1, 3));
    }

    @Test
    public void rangeChecksTellBoundsFromOrder() {
        // A range needs 0 <= from <= to <= size: an empty range (1,1) and the whole list (0,3)
        // pass, a bound outside the list is IndexOutOfBounds, and from greater than to is
        // IllegalArgumentException.
        CollectionChecks.checkRangeIndexes(1, 1, 3);
        CollectionChecks.checkRangeIndexes(0, 3, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkRangeIndexes(0, 4, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionChecks.checkRangeIndexes(-1, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> CollectionChecks.checkRangeIndexes(2, 1, 3));
    }

    @Test
    public void unsignedLittleEndianFields() {
        byte[] header = {0x50, 0x4b, 0x03, 0x04, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
        // Read low byte first, offset 0 gives 0x04034b50 = 67324752, and offset 4 gives
        // 0xfeffffff, which is above the int range and so must come back as a positive long.
        assertEquals(67324752L, CollectionChecks.readUInt32(header, 0));
        assertEquals(0xfeffffffL, CollectionChecks.readUInt32(header, 4));
    }

    @Test
    public void modelsAreToldByVendorAndProductId() {
        int vendor = CollectionChecks.VENDOR_ID;
        // With the app's vendor id, 4113 counts as MV88 and 4114 as MV7; each test also requires
        // the vendor to match.
        assertTrue(CollectionChecks.isMv88Device(vendor, 4113));
        assertFalse(CollectionChecks.isMv88Device(vendor, 4114));
        assertTrue(CollectionChecks.isMv7Device(vendor, 4114));
        assertFalse(CollectionChecks.isMv7Device(1234, 4114));
        // Each of these five product ids is supported and has a device key; 4097 is not supported,
        // and another vendor gets no key.
        for (int productId : new int[] {4096, 4098, 4099, 4113, 4114}) {
            assertTrue(CollectionChecks.isSupportedDevice(vendor, productId));
            assertNotNull(CollectionChecks.getDeviceKey(vendor, productId));
        }
        assertFalse(CollectionChecks.isSupportedDevice(vendor, 4097));
        assertNull(CollectionChecks.getDeviceKey(1234, 4096));
        // Only the models without firmware updates are "known".
        assertTrue(CollectionChecks.isKnownDevice(vendor, 4099));
        assertFalse(CollectionChecks.isKnownDevice(vendor, 4113));
        // Another product of the vendor is unsupported; another vendor's device is not.
        assertTrue(CollectionChecks.isUnsupportedDevice(vendor, 4097));
        assertFalse(CollectionChecks.isUnsupportedDevice(vendor, 4096));
        assertFalse(CollectionChecks.isUnsupportedDevice(1234, 4097));
        // Gain goes through the DSP only on the MV88+ and MV7.
        assertFalse(CollectionChecks.isFixedGainDevice(vendor, 4113));
        assertTrue(CollectionChecks.isFixedGainDevice(vendor, 4096));
        // Fixed gain is also the answer for ids that match no model, such as another vendor's.
        assertTrue(CollectionChecks.isFixedGainDevice(1234, 4113));
        assertTrue(CollectionChecks.isDualInput(vendor, 4096));
        assertFalse(CollectionChecks.isDualInput(vendor, 4113));
    }

    @Test
    public void currentDeviceRulesFollowTheConnectedModel() {
        // With no device set, no microphone is connected, the checks treat the state as empty and
        // no device info is present.
        assertFalse(CollectionChecks.isMicConnected());
        assertTrue(CollectionChecks.isEmpty());
        assertFalse(CollectionChecks.hasDeviceInfo());

        // The device with product 4114 is connected, needs the delayed prompt, uses the package
        // version and is DSP-capable, and is neither legacy nor in demo mode.
        AudioDeviceManager.INSTANCE.device = usbDevice(CollectionChecks.VENDOR_ID, 4114);
        assertTrue(CollectionChecks.isMicConnected());
        assertTrue(CollectionChecks.needsDelayedPrompt());
        assertTrue(CollectionChecks.usesPackageVersion());
        assertTrue(CollectionChecks.isDspCapable());
        assertFalse(CollectionChecks.isLegacyDevice());
        assertFalse(CollectionChecks.isDemoMode());

        // Product 4096 still has device info but is neither DSP-capable nor uses the package
        // version.
        AudioDeviceManager.INSTANCE.device = usbDevice(CollectionChecks.VENDOR_ID, 4096);
        assertTrue(CollectionChecks.hasDeviceInfo());
        assertFalse(CollectionChecks.isDspCapable());
        assertFalse(CollectionChecks.usesPackageVersion());

        // Another vendor's USB device is no microphone of the app's.
        AudioDeviceManager.INSTANCE.device = usbDevice(1234, 4114);
        assertFalse(CollectionChecks.isMicConnected());
        assertFalse(CollectionChecks.needsDelayedPrompt());

        // A preview has the model's ids but is not a connected microphone.
        AudioDeviceManager.INSTANCE.device =
                new AudioDeviceWrapper(null, "MV88+", 2, CollectionChecks.VENDOR_ID, 4113);
        // The wrapper counts as demo mode and legacy, and it has device info, although
        // isMicConnected is false.
        assertTrue(CollectionChecks.isDemoMode());
        assertFalse(CollectionChecks.isMicConnected());
        assertTrue(CollectionChecks.hasDeviceInfo());
        assertTrue(CollectionChecks.isLegacyDevice());
    }
}
