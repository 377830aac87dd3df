/*
 * Tests BaseDevice, through PlainAudioDevice, on an MV51 microphone. The setup connects and waits
 * until EQ band 5 and the compressor mode are read. The tests then check the startup state and
 * that settings reach the microphone's blocks. They also check that a gain change sends nothing,
 * and that malformed or unknown replies are only logged.
 */
package dsp;

import org.junit.Before;
import org.junit.Test;

import dsp.AppServices.CompressorMode;
import dsp.AppServices.EqBandType;
import dsp.AppServices.Feature;
import dsp.AppServices.Switch2;
import model.DeviceModels;
import stubs.mic.StandInMicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * BaseDevice, through PlainAudioDevice, against a stand-in MV51.
 */
public class BaseDeviceTest extends StandInMicBase {
    public PlainAudioDevice protocol;

    /**
     * Startup counts as done once EQ band 5 (index 4) and the compressor mode are known.
     */
    @Before
    public void connectMv51() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MV51);
        connect();
        protocol = (PlainAudioDevice) AppServices.connectedDevice;
        assertTrue(until(() -> protocol.eqLevels[4] != EqBandType.UNKNOWN
                && protocol.compressorMode != CompressorMode.UNKNOWN));
    }

    @Test
    public void connectingBootsTheDspAndReadsItsState() {
        // The boot command is the first thing sent.
        assertEquals("bootDSP C", mic.received.get(0));
        assertEquals(1, services.getMode());
        assertEquals(Switch2.OFF, protocol.limiter);
        assertEquals(Switch2.OFF, protocol.compressorEnabled);
        assertEquals(CompressorMode.OFF, protocol.compressorMode);
        for (int band = 1; band <= 5; band++) {
            assertEquals(EqBandType.PLUS_0DB, services.getEqLevel(band));
        }
        assertEquals("1.0.3.0", services.getFirmwareVersion());
        assertEquals("1.0.0.1", services.getDspVersion());
    }

    @Test
    public void settingsReachTheMicrophoneAndReadBack() throws Exception {
        // The device answers the change with OK; the mode polling reads the new mode.
        services.setMode(3);
        // The wait succeeds once the mode has been polled back from the microphone.
        assertTrue(until(() -> protocol.dspMode == 3));
        // Band 2 is stored in eqLevels[1] and written to block 0x24.
        services.setEqBand(2, EqBandType.MINUS_2DB);
        services.setLimiter(Switch2.ON);
        // This model has no GAIN feature, so the call must send no inputGain command.
        services.setGain(12f);
        assertTrue(until(() -> protocol.eqLevels[1] == EqBandType.MINUS_2DB && protocol.limiter == Switch2.ON));

        assertEquals("3", mic.values.get("dspMode"));
        assertEquals(BaseDevice.EQ_CODES[1][EqBandType.MINUS_2DB.ordinal()], mic.blocks.get(0x24));
        // On this model the limiter ON value is written to block 0x1F in this 16-digit form.
        assertEquals("0000000000800000", mic.blocks.get(0x1F));
        assertEquals(3, services.getMode());
        assertEquals(EqBandType.MINUS_2DB, services.getEqLevel(2));
        assertEquals(Switch2.ON, services.getLimiter());
        // the gain is not the DSP's here, so nothing is sent for it
        assertFalse(services.hasFeature(Feature.GAIN));
        for (String command : mic.received) {
            assertFalse(command.startsWith("inputGain"));
        }
    }

    @Test
    public void errorRepliesAreLoggedAndChangeNothing() throws Exception {
        // Block 0x25 holds band 3. A value too short for an EQ code makes the decoder log the
        // reply and keep eqLevels[2] as it was.
        mic.blocks.put(0x25, "1234");
        protocol.enqueueCommand(protocol.buildEqQuery(3));
        assertTrue(until(() -> logged("decodeEqResponse(): invalid response: 'block 25 1234'")));
        assertEquals(EqBandType.PLUS_0DB, protocol.eqLevels[2]);

        // the mode change asks for the serial number first, which this model does not know
        services.setMode(2);
        assertTrue(until(() -> logged("InputThread: unknown response=No such command: serialNum")));
    }
}
