/*
 * Provides a vertical, non-reversed list layout for a RecyclerView. Its smooth scroll moves at a
 * fixed slow speed, exceptions thrown while laying out children are caught, and predictive item
 * animations are turned off.
 */
package com.galrera.motiv.playback.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CustomLayoutManager extends LinearLayoutManager {

    public final Context context;

    public CustomLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
        this.context = context;
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        // Positions at or past getItemCount() are ignored and no scroll starts.
        if (position >= getItemCount()) {
            return;
        }

        // The anonymous scroller asks this manager for the scroll direction, so it moves up or
        // down toward the target.
        RecyclerView.SmoothScroller smoothScroll = new LinearSmoothScroller(context){

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return CustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            // Scroll speed of 50 ms per inch.
            @Override
            public float calculateSpeedPerPixel(DisplayMetrics dm) {
                // At a densityDpi of 480 this is 50 / 480, about 0.104 ms per pixel, so a
                // 1000-pixel scroll takes about 104 ms.
                return 50f / dm.densityDpi;
            }
        };

        smoothScroll.setTargetPosition(position);
        startSmoothScroll(smoothScroll);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Any exception from the base layout pass is printed and dropped, so the pass ends without
        // propagating it.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false tells RecyclerView not to run predictive item animations for this
        // layout.
        return false;
    }
}
