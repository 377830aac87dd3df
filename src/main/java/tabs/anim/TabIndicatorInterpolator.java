/*
 * Moves a tab indicator between two tabs during a swipe. Each horizontal edge is interpolated from
 * the start tab's rectangle to the end tab's. The leading edge follows a sine curve and the
 * trailing edge a slower-starting curve, so the indicator stretches mid-swipe and shrinks as it
 * arrives.
 */
package tabs.anim;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.animation.AnimationUtils;

/**
 * A {@link com.google.android.material.tabs.TabIndicatorInterpolator} that moves the indicator's
 * left and right edges along sine and cosine easing curves.
 */
public class TabIndicatorInterpolator extends com.google.android.material.tabs.TabIndicatorInterpolator {
  /**
   * Computes 1 minus cos(πx/2): 0 gives 0, 0.5 gives about 0.293, and 1 gives 1.
   */
  public static float easeInSine(float input) {
    return (float) -(Math.cos(Math.PI * input / 2) - 1);
  }

  @Override
  public void setIndicatorBoundsForOffset(
      TabLayout tabLayout,
      View startTitle,
      View endTitle,
      float offset,
      Drawable tabIndicator) {
    final RectF startIndicator = calculateIndicatorWidthForTab(tabLayout, startTitle);
    final RectF endIndicator = calculateIndicatorWidthForTab(tabLayout, endTitle);
    float left;
    float right;
    // When moving right, at offset 0.5 the right edge has gone about 0.707 of the way and the left
    // edge about 0.293.
    if (startIndicator.left < endIndicator.left) {
      left = easeInSine(offset);
      right = (float) Math.sin(Math.PI * offset / 2);
    } else {
      left = (float) Math.sin(Math.PI * offset / 2);
      right = easeInSine(offset);
    }
    // Only left and right change; top and bottom keep the current bounds, and the edges are
    // truncated to int before interpolating.
    tabIndicator.setBounds(
        AnimationUtils.lerp((int) startIndicator.left, (int) endIndicator.left, left),
        tabIndicator.getBounds().top,
        AnimationUtils.lerp((int) startIndicator.right, (int) endIndicator.right, right),
        tabIndicator.getBounds().bottom);
  }
}
