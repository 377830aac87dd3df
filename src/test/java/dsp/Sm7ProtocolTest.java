/*
 * Tests MixerProtocolBase and Sm7Protocol against an MV7 microphone. Setup waits until the ALC
 * mode and the monitor mix are both read. The tests check the values read at startup, including
 * four version and identity strings. They check that gain is written in 1.5 dB steps, that bad or
 * unknown replies are logged and change nothing, and that shutdown clears a pending deadline for
 * the SAP serial query.
 */
package dsp;

import org.junit.Before;
import org.junit.Test;

import dsp.AppServices.AlcMode;
import dsp.AppServices.EqMode;
import dsp.AppServices.Switch2;
import model.DeviceModels;
import stubs.mic.StandInMicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MixerProtocolBase and Sm7Protocol against a stand-in MV7.
 */
public class Sm7ProtocolTest extends StandInMicBase {
    public Sm7Protocol protocol;

    @Before
    public void connectMv7() throws Exception {
        mic = StandInMicrophone.attach(DeviceModels.MV7);
        connect();
        protocol = (Sm7Protocol) AppServices.connectedDevice;
        // ALC is the last value the startup sequence asks for
        assertTrue(until(() -> protocol.alcMode != AlcMode.UNKNOWN && protocol.monitorMix != null));
    }

    @Test
    public void connectingBootsTheDspAndReadsItsState() {
        assertEquals("bootDSP C", mic.received.get(0));
        assertEquals(1, services.getMode());
        assertEquals(18f, protocol.gain, 0);
        assertEquals(Switch2.OFF, protocol.limiter);
        assertEquals(EqMode.EQ_OFF, protocol.sm7Eq);
        assertEquals(50, services.getMonitorMix());
        assertEquals("1.2.3", services.getFirmwareVersion());
        assertEquals("1.4.0", services.getPackageVersion());
        assertEquals("S12345ABCDE", services.getSerialNumber());
        assertEquals("0.1.0", services.getInterfaceId());
    }

    @Test
    public void settingsReachTheMicrophoneAndReadBack() throws Exception {
        services.setMode(4);
        assertTrue(until(() -> protocol.dspMode == 4));
        // 12.4 dB is not a 1.5 dB step; it is written and read back as 12.0, which is 8 steps.
        services.setGain(12.4f);
        services.setEqMode(EqMode.EQ_PRESENCE);
        services.setLimiter(Switch2.ON);
        assertTrue(until(() -> protocol.gain == 12f && protocol.sm7Eq == EqMode.EQ_PRESENCE
                && protocol.limiter == Switch2.ON));

        assertEquals("4", mic.values.get("dspMode"));
        // gain goes in 1.5 dB steps
        assertEquals("12.0", mic.values.get("inputGain"));
        // EQ_PRESENCE is written to block 0x31 as 00000002.
        assertEquals("00000002", mic.blocks.get(0x31));
        assertEquals("00000001", mic.blocks.get(0x1F));
        assertEquals(4, services.getMode());
        assertEquals(12f, services.getGain(), 0);
        assertEquals(EqMode.EQ_PRESENCE, services.getSm7Eq());
        assertEquals(Switch2.ON, services.getLimiter());
    }

    @Test
    public void errorRepliesAreLoggedAndChangeNothing() throws Exception {
        // a limiter value the decoder does not know
        mic.blocks.put(0x1F, "0000000X");
        // Reading the limiter sends a query, and its reply carries the malformed block. The reply
        // is logged and the limiter stays OFF.
        services.getLimiter();
        assertTrue(until(() -> logged("decodeLimiterResponse: invalid response 'block 1F 0000000X'")));
        assertEquals(Switch2.OFF, protocol.limiter);

        protocol.queueCommand(new AdvancedParamsBase.Command(protocol.buildRawCommand("selfTest"), 0));
        // Unlike MviParams, this protocol logs a reply to an unknown command.
        assertTrue(until(() -> logged("InputThread: unknown response=No such command: selfTest")));
    }

    @Test
    public void closingEndsTheDeadlineOfAQueryLeftUnanswered() {
        // The microphone no longer answers the SAP serial query, so its 10 s deadline is pending.
        mic.values.remove("getSAPSN");
        // An empty SAP serial makes getSerialNumber send the query and start its timer.
        protocol.sapSerialNumber = "";
        services.getSerialNumber();
        assertNotNull(protocol.sapSerialNumTimer);
        services.shutdown();
        assertNull(protocol.sapSerialNumTimer);
    }
}
