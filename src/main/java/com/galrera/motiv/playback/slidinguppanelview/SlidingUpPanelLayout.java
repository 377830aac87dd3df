package com.galrera.motiv.playback.slidinguppanelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

/**
 * Layout with a panel that slides up over the main content. The first child is the main content,
 * the second the panel. Collapsed, the panel shows its first child (its header) at the bottom and
 * the main content ends above it; expanded, the panel covers the layout; hidden, it is below the
 * bottom edge and the main content takes the whole height. The panel is dragged by its header.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN,
        DRAGGING
    }

    private PanelState panelState = PanelState.COLLAPSED;
    private final ViewDragHelper dragHelper;
    // y of the last touch down, to tell whether it hit the panel's header
    private float downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * DRAGGING is only entered by the user's drag and cannot be set.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state cannot be " + state);
        }
        dragHelper.abort();
        panelState = state;
        requestLayout();
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    // height the collapsed panel shows: its header's, or all of it without children
    private int headerHeight() {
        View panel = panel();
        if (panel == null) {
            return 0;
        }
        if (panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0) {
            return ((ViewGroup) panel).getChildAt(0).getMeasuredHeight();
        }
        return panel.getMeasuredHeight();
    }

    private int collapsedTop() {
        return getMeasuredHeight() - headerHeight();
    }

    private int panelTop(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 0;
            case HIDDEN:
                return getMeasuredHeight();
            default:
                return collapsedTop();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View panel = panel();
        if (panel != null) {
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 0) {
            int contentHeight = panelState == PanelState.HIDDEN ? height : height - headerHeight();
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(contentHeight, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        View panel = panel();
        if (panel != null) {
            // A panel being dragged stays where the finger put it.
            int top = panelState == PanelState.DRAGGING ? panel.getTop() : panelTop(panelState);
            panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
    }

    private boolean isOnHeader(float y) {
        View panel = panel();
        return panel != null && panelState != PanelState.HIDDEN
                && y >= panel.getTop() && y < panel.getTop() + headerHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        if (!isOnHeader(downY)) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        if (!isOnHeader(downY) && dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == panel() && isOnHeader(downY);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return collapsedTop();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, Math.min(top, collapsedTop()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        // A fling settles the way it points; a slow release settles at the nearer end.
        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            boolean expand = yvel < 0 || (yvel == 0 && child.getTop() < collapsedTop() / 2);
            dragHelper.settleCapturedViewAt(child.getLeft(), expand ? 0 : collapsedTop());
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            View panel = panel();
            if (state == ViewDragHelper.STATE_IDLE && panel != null) {
                panelState = panel.getTop() == 0 ? PanelState.EXPANDED : PanelState.COLLAPSED;
            } else if (state != ViewDragHelper.STATE_IDLE) {
                panelState = PanelState.DRAGGING;
            }
        }
    }
}
