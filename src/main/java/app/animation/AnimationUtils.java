/*
 * Holds shared interpolator instances for animators and two linear interpolation helpers, one for
 * int and one for float values. Everything is static, so callers reuse the same interpolator
 * objects.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Utility class that provides helpers and constants for animations.
 */
public class AnimationUtils {

    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator STANDARD_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final TimeInterpolator ACCELERATE_PATH_INTERPOLATOR =
            new FastOutLinearInInterpolator();
    public static final TimeInterpolator DECELERATE_PATH_INTERPOLATOR =
            new LinearOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Rounds only the scaled difference, so lerp(0, 10, 0.25f) gives 0 + round(2.5) = 3. A
     * fraction outside 0..1 extrapolates past the endpoints.
     */
    public static int lerp(int startValue, int endValue, float fraction) {
        return startValue + Math.round(fraction * (endValue - startValue));
    }

    /**
     * Returns the value without rounding, e.g. lerp(2f, 4f, 0.5f) = 3f.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }
}
