/*
 * Tests MviParams against an MV88+ microphone. Setup waits for the serial number, the last value
 * the startup sequence reads. The tests check the startup order (su adm, lock, then boot) and the
 * state read at startup. They check how gain, EQ and limiter settings are written. They check that
 * an unknown command's reply is dropped silently, while a malformed block is logged and leaves the
 * state alone.
 */
package dsp;

import org.junit.Before;
import org.junit.Test;

import dsp.AppServices.EqBandType;
import dsp.AppServices.HpfFrequency;
import dsp.AppServices.StereoMode;
import dsp.AppServices.StereoWidth;
import dsp.AppServices.Switch2;
import model.DeviceModels;
import stubs.mic.StandInMicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * MviParams against a stand-in MV88+.
 */
public class MviParamsTest extends StandInMicBase {
    public MviParams protocol;

    @Before
    public void connectMv88Plus() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MV88_PLUS);
        connect();
        protocol = (MviParams) AppServices.connectedDevice;
        // the serial number is the last value the startup sequence asks for
        assertTrue(until(() -> !protocol.serialNumber.isEmpty()));
    }

    @Test
    public void connectingBootsTheDspAndReadsItsState() {
        // the lock is read before the boot, which it does not hold back while off
        assertEquals("su adm", mic.received.get(0));
        assertEquals("lock", mic.received.get(1));
        assertEquals("bootDSP C", mic.received.get(2));
        assertEquals(1, services.getMode());
        // The gain read at startup is 18 dB.
        assertEquals(18f, protocol.gain, 0);
        for (int band = 1; band <= 5; band++) {
            assertEquals(EqBandType.PLUS_0DB, services.getEqLevel(band));
        }
        assertEquals(StereoMode.LR_STEREO, services.getStereoMode());
        assertEquals(StereoWidth.WIDTH_90_DEG, services.getStereoWidth());
        assertEquals(HpfFrequency.HPF_OFF, services.getHpf());
        assertEquals("0123456789ABCDEF", protocol.serialNumber);
    }

    @Test
    public void settingsReachTheMicrophoneAndReadBack() throws Exception {
        services.setMode(3);
        // Waits for the mode change and for EQ band 5, so the later setters act on a settled
        // state.
        assertTrue(until(() -> protocol.dspMode == 3 && protocol.eqLevels[4] != EqBandType.UNKNOWN));
        services.setGain(13.5f);
        services.setEqBand(2, EqBandType.PLUS_4DB);
        services.setLimiter(Switch2.ON);
        assertTrue(until(() -> protocol.gain == 13.5f && protocol.eqLevels[1] == EqBandType.PLUS_4DB
                && protocol.limiter == Switch2.ON));

        assertEquals("3", mic.values.get("dspMode"));
        // The gain is sent as its decimal text, 13.5.
        assertEquals("13.5", mic.values.get("inputGain"));
        // Band 2 lands in block 0x14, with 00000006 for PLUS_4DB.
        assertEquals("00000006", mic.blocks.get(0x14));
        // Unlike on MV51 and MVi, the limiter ON value here is 00000001.
        assertEquals("00000001", mic.blocks.get(0x1F));
        assertEquals(3, services.getMode());
        assertEquals(EqBandType.PLUS_4DB, services.getEqLevel(2));
        assertEquals(Switch2.ON, services.getLimiter());
    }

    @Test
    public void unknownCommandsAreIgnoredAndBadBlocksLogged() throws Exception {
        // Queued before the bad stereo query, so the reply to selfTest is handled first.
        protocol.queueCommand(new AdvancedParamsBase.Command(protocol.buildRawCommand("selfTest"), 0));
        // Block 0x07 carries the stereo mode. This value is not one the decoder knows, so it is
        // logged and the mode stays LR_STEREO.
        mic.blocks.put(0x07, "12345678");
        protocol.queueCommand(protocol.buildStereoModeQuery());
        assertTrue(until(() -> logged("decodeStereoModeResponse(): invalid response: 'block 07 12345678'")));
        assertEquals(StereoMode.LR_STEREO, protocol.stereoMode);
        // the reply to selfTest came first and was dropped without a word
        assertTrue(mic.received.contains("selfTest"));
        // MviParams drops the unknown-command reply without logging it, unlike Sm7Protocol.
        assertFalse(logged("No such command"));
    }
}
