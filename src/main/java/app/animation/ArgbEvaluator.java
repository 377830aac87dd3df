package app.animation;

import android.animation.TypeEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values that represent ARGB colors.
 */
public class ArgbEvaluator implements TypeEvaluator {

    /**
     * Exponent that turns the 0..1 gamma-encoded channel values into linear ones. The 0.4545...
     * exponent below is its reciprocal (1 / 2.2), so it converts back.
     */
    private static final double POWER_VALUE = 2.2;

    public static final ArgbEvaluator INSTANCE = new ArgbEvaluator();

    /**
     * This function returns the calculated in-between value for a color
     * interpolating between two endpoint colors according to the given
     * {@code fraction} value. The r, g, and b values are interpolated in
     * linear color space and converted back afterwards.
     *
     * @param fraction            The fraction from the startValue to the endValue
     *                            values.
     * @param startValue          The start value to evaluate from. Note that the input value is
     *                            an Object. At runtime, this object must be of type Integer.
     * @param endValue            The end value to evaluate to. Note that the input value is
     *                            an Object. At runtime, this object must be of type Integer.
     * @return The interpolated color between the start and end values, given
     * the {@code fraction} parameter.
     */
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer ARGB colors, or the cast throws. Alpha is read and blended
        // as is, without gamma conversion.
        int intStartValue = (int) startValue;
        float startA = ((intStartValue >> 24) & 0xff) / 255.0f;
        float startR = (float) Math.pow(((intStartValue >> 16) & 0xff) / 255.0f, POWER_VALUE);
        float startG = (float) Math.pow(((intStartValue >> 8) & 0xff) / 255.0f, POWER_VALUE);
        float startB = (float) Math.pow((intStartValue & 0xff) / 255.0f, POWER_VALUE);

        int intEndValue = (int) endValue;
        float endA = ((intEndValue >> 24) & 0xff) / 255.0f;
        float endR = (float) Math.pow(((intEndValue >> 16) & 0xff) / 255.0f, POWER_VALUE);
        float endG = (float) Math.pow(((intEndValue >> 8) & 0xff) / 255.0f, POWER_VALUE);
        float endB = (float) Math.pow((intEndValue & 0xff) / 255.0f, POWER_VALUE);

        // Interpolate in linear space.
        float a = startA + (fraction * (endA - startA));
        float r = startR + (fraction * (endR - startR));
        float g = startG + (fraction * (endG - startG));
        float b = startB + (fraction * (endB - startB));

        // Convert back to gamma space, scaled to the 0..255 range.
        a = a * 255.0f;
        // The midpoint of channel values 0x00 and 0xFF becomes pow(0.5, 1/2.2) * 255, about 186,
        // not the 128 a plain blend would give.
        r = (float) Math.pow(r, 0.45454545454545453) * 255.0f;
        g = (float) Math.pow(g, 0.45454545454545453) * 255.0f;
        b = (float) Math.pow(b, 0.45454545454545453) * 255.0f;

        // With fraction in 0..1 each channel stays within 0..255, so the shifted fields cannot
        // overlap. Alpha of 128 or more gives a negative int, which still holds the same ARGB
        // bits.
        return Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
    }
}
