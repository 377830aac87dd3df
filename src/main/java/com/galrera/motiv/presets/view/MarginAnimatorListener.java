/*
 * Applies each integer produced by a ValueAnimator as the start margin of the given layout params,
 * then requests a layout of the target view so the new margin shows on every animation frame.
 */
package com.galrera.motiv.presets.view;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

public class MarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final RelativeLayout.LayoutParams params;
    public final View target;

    public MarginAnimatorListener(PresetUiView.PresetListAdapter adapter, RelativeLayout.LayoutParams params, View target) {
        this.params = params;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        params.setMarginStart(value);
        target.requestLayout();
    }
}
