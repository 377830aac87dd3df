/*
 * Checks that FirmwareParser.parse takes the version from the pattern's group matched against the
 * file name, and returns null for another model's name or when only a directory in the path
 * matches.
 */
package app.oblanex;

import static org.junit.Assert.*;

import org.junit.Test;

public class FirmwareParserTest {

    @Test
    public void versionComesFromTheFileNameOnly() {
        // The class [0-9|.] matches digits, '|' and '.', so "MV7.1.2.pack" yields "1.2".
        String mv7 = "MV7\\.([0-9|.]*)\\.pack";
        assertEquals("1.2", FirmwareParser.parse("/data/fw/MV7.1.2.pack", mv7).version);
        assertEquals("2.0.1", FirmwareParser.parse("MV88plus.2.0.1.pack", "MV88plus.([0-9|.]*)\\.pack").version);
        // Another model's package, or a directory that matches, gives nothing.
        assertNull(FirmwareParser.parse("/data/fw/MV88plus.2.0.pack", mv7));
        assertNull(FirmwareParser.parse("/MV7.1.2.pack/readme.txt", mv7));
    }
}
