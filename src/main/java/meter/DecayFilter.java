/*
 * Smooths a stream of level readings for a meter. The value rises toward louder input with the
 * attack coefficient, or jumps straight to it when the input is more than double. After a drop,
 * the value may hold for holdLimit calls before decaying with the release coefficient. configure
 * turns times in seconds into per-call coefficients.
 */
package meter;

/**
 *
 * class to help with audio metering
 *
 */


public class DecayFilter
{
    public float attackCoeff;
    public float releaseCoeff;
    public float holdLimit; // Hold for this many blocks
    public float holdCounter; // Current position in hold counter
    public float value;

    public float filter(float input)
    {
        if(input > value) {
            /* attack mode */
            float delta = input / value;
            // When value is 0 and input is positive, input / value is infinite, so the value jumps
            // straight to the input.
            if( delta > 2.0f ) {
                value = input;
            }
            else {
                value = value * attackCoeff + input * (1.0f-attackCoeff);
            }

            holdCounter = 0; // Restart hold period
        }
        else { /* release mode */
            // A holdLimit of 0 turns holding off. Otherwise the value is frozen for holdLimit
            // release calls after the last rise.
            if( holdLimit != 0.0f && holdCounter < holdLimit )
            {
                holdCounter++; // Still holding
            }
            else
            {
                value = value * releaseCoeff + input * (1.0f-releaseCoeff);
            }
        }
        return value;
    }

    public void configure(int framerate, float attackTime, float releaseTime) {
        if( attackTime == 0 || framerate == 0 ) {
            attackCoeff = 0.0f;
        }
        else {
            // After attackTime * framerate calls, the gap to the input has shrunk to 1%. For
            // example, 0.25 s at 60 gives 15 calls and a coefficient of 0.01^(1/15) ≈ 0.736. A
            // zero time gives coefficient 0, so the value follows the input at once.
            attackCoeff = (float) java.lang.Math.pow( 0.01f, 1.0f / (attackTime * framerate ) );
        }
        if( releaseTime == 0 || framerate == 0 ) {
            releaseCoeff = 0.0f;
        }
        else {
            releaseCoeff = (float) java.lang.Math.pow( 0.01f, 1.0f / (releaseTime * framerate ) );
        }
    }
}
