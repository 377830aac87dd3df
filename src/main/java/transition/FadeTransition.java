/*
 * Fades views out during a visibility transition by animating their transition alpha.
 * captureStartValues records each view's current transition alpha, and onDisappear reads it back
 * to build an animator down to 0. A FadeListener gives overlapping views a hardware layer while
 * the animation runs. A one-shot transition listener restores full alpha when the whole transition
 * ends.
 */
package transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

public class FadeTransition extends VisibilityTransition {
  private static final String PROPNAME_TRANSITION_ALPHA =  "android:fade:transitionAlpha";
  public FadeTransition (int fadingMode) {
    // Only the MODE_IN and MODE_OUT bits may be set
    if ((fadingMode & ~3) != 0) {
      throw new IllegalArgumentException("Only MODE_IN and MODE_OUT flags are allowed");
    }
    mode = fadingMode;
  }
  @Override
  public Animator onDisappear(ViewGroup sceneRoot, View view, CapturedValues startValues,
      CapturedValues endValues) {
    Float startAlpha = (Float) startValues.values.get(PROPNAME_TRANSITION_ALPHA);
    // When no start alpha was captured, the fade starts from fully opaque.
    float start = startAlpha != null ? startAlpha : 1.0f;
    return createAnimator(view, start, 0.0f);
  }

  public final Animator createAnimator(final View view, float startAlpha, float endAlpha){
    // Equal alphas would animate nothing, so no animator is returned.
    if (startAlpha == endAlpha) {
      return null;
    }
    // ofFloat is given only the end value, so the animator starts from the property's current
    // value; setting the start alpha here fixes that starting point.
    view.setTransitionAlpha(startAlpha);
    ObjectAnimator animator =
        ObjectAnimator.ofFloat(view, TransitionViewUtils.TRANSITION_ALPHA, endAlpha);
    animator.addListener(new FadeListener(view));
    // The transition listener resets alpha to 1 when the transition ends and then removes itself,
    // so it runs once per created animator.
    addListener(
        new TransitionAdapter() {
          @Override
          public void onTransitionEnd(BaseTransition transition) {
            view.setTransitionAlpha(1.0f);
            transition.removeListener(this);
          }
        });
    return animator;
  }

  @Override
  public void captureStartValues(CapturedValues transitionValues) {
    captureValues(transitionValues);
    // Storing the current transition alpha lets a fade that is interrupted part way restart from
    // where it stopped rather than from 1.
    transitionValues.values.put(PROPNAME_TRANSITION_ALPHA,
        transitionValues.view.getTransitionAlpha());
  }


  /**
   * While the animation runs, a view that draws overlapping content and has no layer is given a
   * hardware layer. At the end, the layer is removed only if this listener added it.
   */
  public static class FadeListener extends AnimatorListenerAdapter {

    public final View view;
    public boolean layerChanged = false;

    public FadeListener(View view) {
      this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      view.setTransitionAlpha(1);
      if (layerChanged) {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }

    @Override
    public void onAnimationStart(Animator animator) {
      if (view.hasOverlappingRendering() && view.getLayerType() == View.LAYER_TYPE_NONE) {
        layerChanged = true;
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      }
    }
  }

}
