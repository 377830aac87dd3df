/*
 * Checks how FirmwareVersion packs a dotted version string into a long, one byte per part, and
 * turns it back into text. It also checks that versions compare by their parts as numbers, with
 * missing trailing parts counting as zero.
 */
package version;

import static org.junit.Assert.*;

import org.junit.Test;

public class FirmwareVersionTest {

    @Test
    public void versionsPackOneBytePerPart() {
        // The values the MV7 DSP rule compares against.
        assertEquals(524288L, FirmwareVersion.parseVersion("8.0.0"));
        // With three parts the first lands in bits 16-23: 10 × 65536 + 0 × 256 + 1 = 655361, and
        // 8.0.0 gives 8 × 65536 = 524288.
        assertEquals(655361L, FirmwareVersion.parseVersion("10.0.1"));
        assertEquals(786432L, FirmwareVersion.parseVersion("12.0.0"));
        // Four parts fill four bytes, the first in the top byte.
        assertEquals(0x01020304L, FirmwareVersion.parseVersion("1.2.3.4"));
        // A trailing '*' (version unknown to the device) is ignored; no digits read as 0.
        assertEquals(FirmwareVersion.parseVersion("1.2.3"), FirmwareVersion.parseVersion("1.2.3*"));
        assertEquals(0L, FirmwareVersion.parseVersion("*"));
        assertEquals(0L, FirmwareVersion.parseVersion(""));
        assertEquals(0L, FirmwareVersion.parseVersion(null));
        assertEquals("1.0.5.0", FirmwareVersion.normalize(FirmwareVersion.parseVersion("1.0.5.0")));
    }

    @Test
    public void versionsCompareByNumberNotText() {
        // As text, 1.2.9 would sort after 1.2.10; as numbers, its third part 9 is below 10.
        assertTrue(new FirmwareVersion("1.2.9").isOlderThan(new FirmwareVersion("1.2.10")));
        assertFalse(new FirmwareVersion("1.2.10").isOlderThan(new FirmwareVersion("1.2.9")));
        assertTrue(new FirmwareVersion("1.0.3.0").isOlderThan(new FirmwareVersion("1.0.5.0")));
        assertEquals(new FirmwareVersion("2.0"), new FirmwareVersion("2.0*"));
        assertNotEquals(new FirmwareVersion("2.0"), new FirmwareVersion("2.1"));
    }

    @Test
    public void versionsWithFewerPartsCompareAsIfPaddedWithZeros() {
        // package names such as "MV7.1.6.pack" and "MV7.1.5.0.pack"
        assertTrue(new FirmwareVersion("1.5.0").isOlderThan(new FirmwareVersion("1.6")));
        assertFalse(new FirmwareVersion("1.6").isOlderThan(new FirmwareVersion("1.5.0")));
        assertEquals(new FirmwareVersion("1.2"), new FirmwareVersion("1.2.0"));
    }
}
