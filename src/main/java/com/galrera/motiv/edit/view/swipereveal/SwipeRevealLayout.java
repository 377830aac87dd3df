/*
 * Touch handling is split between onInterceptTouchEvent and onTouchEvent, which share downX,
 * downY, startOffset and dragging. startDrag records the touch-down point and the main view's
 * current translation. checkDrag decides when the gesture becomes a horizontal drag. While
 * dragging, the main view's translationX follows the finger, clamped between minus the reveal
 * width and zero. On release, moveTo settles it open or closed, animated or set at once.
 */
package com.galrera.motiv.edit.view.swipereveal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row layout whose main view (the last child) slides towards the start to reveal the first child,
 * which is laid out at the end. A drag past half the revealed width opens the row, a shorter one
 * closes it again. A tap that is no drag closes an open row, or goes to the click listener.
 */
public class SwipeRevealLayout extends FrameLayout {
    public interface ClickListener {
        void onClick(View view);
    }

    public ClickListener clickListener;
    public View mainView;
    public View secondaryView;
    /**
     * In pixels, from the device configuration; a move within this distance still counts as a tap
     * and stays with the children.
     */
    public final int touchSlop;
    public float downX;
    public float downY;
    /**
     * Translation at touch-down, so a drag that starts on an open row continues from its open
     * position instead of jumping back to zero.
     */
    public float startOffset;
    /**
     * Set by checkDrag once a horizontal drag starts; cleared by startDrag and on up or cancel.
     */
    public boolean dragging;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // With a single child both fields point to it; getRevealWidth then gives 0 and onLayout
        // leaves it where FrameLayout put it.
        secondaryView = getChildAt(0);
        mainView = getChildAt(getChildCount() - 1);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The revealed view sits at the end, under the main view.
        if (secondaryView != null && secondaryView != mainView) {
            int width = right - left;
            // For example, a row 400 wide with a revealed view measured 120 wide lays that view
            // out from 280 to 400.
            secondaryView.layout(width - secondaryView.getMeasuredWidth(), 0, width, bottom - top);
        }
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public final float getRevealWidth() {
        return secondaryView == null || secondaryView == mainView ? 0 : secondaryView.getWidth();
    }

    public boolean isOpen() {
        // Any nonzero translation counts, so a partly dragged or still animating row is open too.
        return mainView != null && mainView.getTranslationX() != 0;
    }

    public void open(boolean animate) {
        moveTo(-getRevealWidth(), animate);
    }

    public void close(boolean animate) {
        moveTo(0, animate);
    }

    public final void moveTo(float offset, boolean animate) {
        if (mainView == null) {
            return;
        }
        // Cancelling first keeps a running animation from finishing later and overriding the new
        // target.
        mainView.animate().cancel();
        if (animate) {
            mainView.animate().translationX(offset).setDuration(200).start();
        } else {
            mainView.setTranslationX(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false lets the children receive the down; the layout takes the gesture
                // only once checkDrag reports a drag.
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a horizontal move past the touch slop is taken from the children.
                return checkDrag(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkDrag(event)) {
                    // With a reveal width of 120 and an open row (startOffset -120), a 50 px move
                    // right gives -70; a 200 px move right gives 80, clamped to 0.
                    float offset = startOffset + event.getX() - downX;
                    mainView.setTranslationX(Math.max(-getRevealWidth(), Math.min(0, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // With a reveal width of 120, a release below -60 opens the row and anything
                    // else closes it.
                    if (mainView.getTranslationX() < -getRevealWidth() / 2) {
                        open(true);
                    } else {
                        close(true);
                    }
                } else if (isOpen()) {
                    close(true);
                } else if (clickListener != null) {
                    clickListener.onClick(this);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag always closes the row, whatever its position.
                if (dragging) {
                    close(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    public final void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffset = mainView == null ? 0 : mainView.getTranslationX();
        dragging = false;
    }

    public final boolean checkDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (mainView != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            if (getParent() != null) {
                // Stops ancestors, such as a scrolling list, from taking the rest of this gesture
                // away from the row.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }
}
