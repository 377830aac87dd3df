/*
 * Pins the meter's decibel mapping. Full scale is 0 dB and half scale about -6.02 dB, while zero
 * and tiny levels clamp to MIN_DB. toFraction maps MIN_DB to 0 and never goes past 1. mod returns
 * a value from 0 up to the divisor even for negative input.
 */
package analytics2;

import static org.junit.Assert.*;

import org.junit.Test;

public class AmplitudeConverterTest {

    @Test
    public void levelsScaleInDecibelsFromTheFloorToFullScale() {
        assertEquals(0f, AmplitudeConverter.toMeterScale(1f), 1e-4f);
        assertEquals(-6.02f, AmplitudeConverter.toMeterScale(0.5f), 0.01f);
        assertEquals(AmplitudeConverter.MIN_DB, AmplitudeConverter.toMeterScale(0f), 0f);
        assertEquals(AmplitudeConverter.MIN_DB, AmplitudeConverter.toMeterScale(1e-6f), 0f);
        assertEquals(0.75f, AmplitudeConverter.toFraction(-15f), 1e-4f);
        assertEquals(0f, AmplitudeConverter.toFraction(AmplitudeConverter.MIN_DB), 0f);
        // A clipped level fills the bar and no more.
        assertEquals(1f, AmplitudeConverter.toFraction(AmplitudeConverter.toMeterScale(2f)), 0f);
    }

    @Test
    public void modStaysInsideTheDivisor() {
        // Java's % would give -1 here; mod wraps it to 2.
        assertEquals(2, AmplitudeConverter.mod(-1, 3));
        assertEquals(1, AmplitudeConverter.mod(10, 3));
        assertEquals(0, AmplitudeConverter.mod(-9, 3));
    }
}
