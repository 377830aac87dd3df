/*
 * Applies each animated value as the start margin of a row's data layout, requesting layout every
 * frame so the change is drawn while it animates.
 */
package app.audio2;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

public class MarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final RelativeLayout.LayoutParams params;
    public final View view;

    public MarginAnimatorListener(FileListAdapter fileListAdapter, RelativeLayout.LayoutParams layoutParams, View view) {
        this.params = layoutParams;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The Integer cast needs an animator built with ofInt, as FileListAdapter builds it.
        this.params.setMarginStart((Integer) animation.getAnimatedValue());
        this.view.requestLayout();
    }
}
