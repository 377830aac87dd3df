package app.audio;

public class GainUtils {

  /**
   * ln(51), so a fraction of 1 maps to exactly 0 dB.
   */
  public static final float ATTENUATION_LOG = (float)Math.log(50 + 1);

  public GainUtils() {}

  /**
   * Log curve from -120 dB at 0 to 0 dB at 1. Example: 0.5 gives -120 * (1 - ln 26 / ln 51), about
   * -20.6 dB.
   */
  public static float fractionToDecibels(float value)
  {
    float divisor = ATTENUATION_LOG;
    divisor = 1 - (float)Math.log((value * 50) + 1) / divisor;
    divisor *= -120;
    return divisor;
  }

  /**
   * Gain = 10^(dB / 20): position 0 gives 1e-6, maxPosition gives 1. maxPosition must be non-zero.
   */
  public static float positionToGain(int position, int maxPosition)
  {

    float fraction = (float)position / (float)maxPosition;
    float decibels = fractionToDecibels(fraction);
    double exponent = decibels / 20.0;
    float result = (float)Math.pow(10, exponent);

    return result;
  }

  /**
   * Mirror of positionToGain: position 0 gives full gain, maxPosition gives 1e-6.
   */
  public static float inversePositionToGain(int position, int maxPosition)
  {

    float fraction = 1 - (float)position / (float)maxPosition;
    float decibels = fractionToDecibels(fraction);
    double exponent = decibels / 20.0;
    float result = (float)Math.pow(10, exponent);

    return result;
  }

  /**
   * Applies fade in and/or out effects to an array of PCM samples.
   * @param pcm the array of PCM samples to modify
   * @param samplesRead number of samples to modify in the array
   * @param offsetMs offset in milliseconds of the start of the samples in the array
   * @param totalDurationMs total audio file duration in milliseconds
   * @param fadeInDuration duration of the fade in effect in milliseconds
   * @param fadeOutTime offset of the start of the fade out effect in milliseconds
   */
  public static void applyFade(float[] pcm, int samplesRead, int offsetMs, int totalDurationMs, int fadeInDuration, int fadeOutTime)
  {
    // Don't process if there is no fade in and the fade out starts at the end of the audio
    if (fadeInDuration == 0 && fadeOutTime == totalDurationMs) return;

    // One gain per block, taken from offsetMs, so the fade changes in steps of a buffer. Where the
    // ranges overlap, fade-in wins.
    if (offsetMs < fadeInDuration)
    {
      float gain = GainUtils.positionToGain(offsetMs, fadeInDuration);
      for (int index = 0; index < samplesRead; index++) pcm[index] *= gain;
    }
    else if (offsetMs > fadeOutTime)
    {
      float gain = GainUtils.inversePositionToGain(offsetMs - fadeOutTime, totalDurationMs - fadeOutTime);
      for (int index = 0; index < samplesRead; index++) pcm[index] *= gain;
    }
  }
}
