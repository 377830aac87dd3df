package app.audio;

import static org.junit.Assert.*;

import org.junit.Test;

public class GainUtilsTest {

    private static float[] ones(int n) {
        float[] pcm = new float[n];
        java.util.Arrays.fill(pcm, 1f);
        return pcm;
    }

    @Test
    public void gainCurveRunsFromSilenceToUnity() {
        assertEquals(-120f, GainUtils.fractionToDecibels(0f), 1e-4f);
        assertEquals(0f, GainUtils.fractionToDecibels(1f), 1e-4f);
        assertEquals(-20.6f, GainUtils.fractionToDecibels(0.5f), 0.1f);
        assertEquals(1e-6f, GainUtils.positionToGain(0, 100), 1e-9f);
        assertEquals(1f, GainUtils.positionToGain(100, 100), 1e-5f);
        assertEquals(1f, GainUtils.inversePositionToGain(0, 100), 1e-5f);
        assertEquals(1e-6f, GainUtils.inversePositionToGain(100, 100), 1e-9f);
    }

    @Test
    public void fadeAttenuatesOnlyInsideItsRanges() {
        // No fade in and a fade out that starts at the end: samples stay as they are.
        float[] pcm = ones(4);
        GainUtils.applyFade(pcm, 4, 0, 1000, 0, 1000);
        assertArrayEquals(ones(4), pcm, 0f);

        // Inside the fade in: only samplesRead samples take the gain for offset 250 of 500.
        pcm = ones(4);
        GainUtils.applyFade(pcm, 3, 250, 1000, 500, 1000);
        float half = GainUtils.positionToGain(250, 500);
        assertEquals(half, pcm[0], 1e-6f);
        assertEquals(half, pcm[2], 1e-6f);
        assertEquals(1f, pcm[3], 0f);

        // Between the fades: untouched.
        pcm = ones(2);
        GainUtils.applyFade(pcm, 2, 600, 1000, 500, 800);
        assertArrayEquals(ones(2), pcm, 0f);

        // Inside the fade out, 100 ms past its start of a 200 ms fade.
        pcm = ones(2);
        GainUtils.applyFade(pcm, 2, 900, 1000, 500, 800);
        assertEquals(GainUtils.inversePositionToGain(100, 200), pcm[1], 1e-6f);
        assertTrue(pcm[1] < 1f);
    }
}
