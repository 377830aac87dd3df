/*
 * Tests AdvancedMviParams against an MVi microphone model. It checks the startup sequence: DSP
 * boot, reading two EEPROM version words, and reading boost, limiter and mode. Settings written
 * through AppServicesImpl must reach the microphone's blocks and values and read back. A blanked
 * version word must keep the DSP version empty while it is asked for again.
 */
package dsp;

import org.junit.Test;

import dsp.AppServices.BoostLevel;
import dsp.AppServices.EqBandType;
import dsp.AppServices.Switch2;
import model.DeviceModels;
import stubs.mic.StandInMicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * AdvancedMviParams against a stand-in MVi.
 */
public class AdvancedMviParamsTest extends StandInMicBase {
    public AdvancedMviParams protocol;

    /**
     * Not run before each test, because one test changes the EEPROM first and only then connects.
     */
    public void connectMvi() throws Exception {
        connect();
        protocol = (AdvancedMviParams) AppServices.connectedDevice;
    }

    @Test
    public void connectingBootsTheDspAndReadsItsState() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MVI);
        connectMvi();
        // Startup is finished once the DSP version, EQ band 5 (index 4) and the boost level are
        // all known.
        assertTrue(until(() -> !protocol.dspVersion.isEmpty() && protocol.eqLevels[4] != EqBandType.UNKNOWN
                && protocol.boostLevel != BoostLevel.UNKNOWN));
        assertEquals("bootDSP C", mic.received.get(0));
        // both version words are read from the EEPROM
        assertTrue(mic.received.contains("getEE 2180 16"));
        assertTrue(mic.received.contains("getEE 5d80 16"));
        assertEquals("1.0.1.99", services.getDspVersion());
        assertEquals("1.0.4.0", services.getFirmwareVersion());
        assertEquals(Boolean.TRUE, protocol.boostEnabled);
        assertEquals(BoostLevel.BOOST_0DB, services.getBoost());
        assertEquals(Switch2.OFF, protocol.limiter);
        assertEquals(1, services.getMode());
    }

    @Test
    public void settingsReachTheMicrophoneAndReadBack() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MVI);
        connectMvi();
        // The mode and EQ must be read before any change, so the later waits see only the effect
        // of the setters.
        assertTrue(until(() -> protocol.dspMode == 1 && protocol.eqLevels[4] != EqBandType.UNKNOWN));
        services.setMode(2);
        // the mode change forgets the boost and reads it again
        assertTrue(until(() -> protocol.dspMode == 2 && protocol.boostLevel != BoostLevel.UNKNOWN));
        // Bands are numbered from 1, so band 5 is stored in eqLevels[4].
        services.setEqBand(5, EqBandType.PLUS_6DB);
        services.setLimiter(Switch2.ON);
        services.setBoost(BoostLevel.BOOST_20DB);
        assertTrue(until(() -> protocol.eqLevels[4] == EqBandType.PLUS_6DB && protocol.limiter == Switch2.ON
                && protocol.boostLevel == BoostLevel.BOOST_20DB));

        assertEquals("2", mic.values.get("dspMode"));
        // Band 5 is written to block 0x27, with the code from row 4 of EQ_CODES for the chosen
        // level.
        assertEquals(BaseDevice.EQ_CODES[4][EqBandType.PLUS_6DB.ordinal()], mic.blocks.get(0x27));
        // On this model the limiter ON value is written to block 0x1F in this 16-digit form.
        assertEquals("0000000000800000", mic.blocks.get(0x1F));
        // BOOST_20DB is written to block 0x2B as boostCommands[1].
        assertEquals(AdvancedMviParams.boostCommands[1], mic.blocks.get(0x2B));
        assertEquals(2, services.getMode());
        assertEquals(EqBandType.PLUS_6DB, services.getEqLevel(5));
        assertEquals(BoostLevel.BOOST_20DB, services.getBoost());
    }

    @Test
    public void aMissingVersionWordLeavesTheVersionUnknown() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MVI);
        // Zeroes the 16 bytes 0x5D80..0x5D8F, which hold the second version word.
        for (int i = 0x5D80; i < 0x5D90; i++) {
            mic.ee[i] = 0;
        }
        connectMvi();
        assertTrue(until(() -> logged("dspVersionCallback: waiting for additional info")));
        // the empty word is asked for again, and no version is reported meanwhile
        assertTrue(until(() -> count("getEE 5d80 16") >= 2));
        assertEquals("", protocol.dspVersion);
    }

    /**
     * Counts exact matches only. The list is read under its own lock because the protocol threads
     * keep running while the test reads it.
     */
    public int count(String command) {
        int n = 0;
        synchronized (mic.received) {
            for (String c : mic.received) {
                if (c.equals(command)) {
                    n++;
                }
            }
        }
        return n;
    }
}
