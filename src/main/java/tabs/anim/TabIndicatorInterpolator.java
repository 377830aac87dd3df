package tabs.anim;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.a_2;

/**
 * A {@link a_2} that moves the indicator's left and right edges along sine and cosine
 * easing curves.
 */
public class TabIndicatorInterpolator extends a_2 {
  /**
   * Maps 0..1 onto 0..1 with a slow start: 0 gives 0, 0.5 gives about 0.29, and 1 gives 1.
   */
  public static float easeInSine(float input) {
    return (float) -(Math.cos(Math.PI * input / 2) - 1);
  }

  @Override
  public void b(
      TabLayout tabLayout,
      View startTitle,
      View endTitle,
      float offset,
      Drawable tabIndicator) {
    final RectF startIndicator = a_2.a(tabLayout, startTitle);
    final RectF endIndicator = a_2.a(tabLayout, endTitle);
    float left;
    float right;
    // The edge facing the target follows sine and moves fast early. The trailing edge follows
    // easeInSine and lags, so the indicator stretches and then shrinks.
    if (startIndicator.left < endIndicator.left) {
      left = easeInSine(offset);
      right = (float) Math.sin(Math.PI * offset / 2);
    } else {
      left = (float) Math.sin(Math.PI * offset / 2);
      right = easeInSine(offset);
    }
    // Only left and right are interpolated. Top and bottom keep the drawable's current bounds.
    tabIndicator.setBounds(
        p1.a_2.b((int) startIndicator.left, (int) endIndicator.left, left),
        tabIndicator.getBounds().top,
        p1.a_2.b((int) startIndicator.right, (int) endIndicator.right, right),
        tabIndicator.getBounds().bottom);
  }
}
