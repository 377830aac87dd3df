/*
 * On each animation frame, passes the animator's current float value as the interpolation of the
 * sheet background drawable held by the behavior.
 */
package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import shape.SheetBackground;

public class SheetOffsetListener implements ValueAnimator.AnimatorUpdateListener {

    public final BottomSheetBehavior behavior;

    public SheetOffsetListener(BottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values; any other type fails this cast.
        float value = (Float) animation.getAnimatedValue();
        SheetBackground sheetMaterialShapeDrawable = behavior.i;
        // When the behavior holds no drawable, the frame is ignored.
        if (sheetMaterialShapeDrawable != null) {
            sheetMaterialShapeDrawable.setInterpolation(value);
        }
    }
}
