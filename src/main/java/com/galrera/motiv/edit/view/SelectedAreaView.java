/*
 * Draws a selected span of the timeline as a translucent box between two vertical bounds with
 * triangular grips, and lets the user drag either bound. ACTION_DOWN records which bound line the
 * finger is near. ACTION_MOVE drags that bound within limits, reports each new position to the
 * SelectionListener, and asks it to scroll through setOffset when the bound nears a view edge.
 * ACTION_UP reports the previous and last times of the dragged bound through changeTime. onDraw
 * rebuilds both pixel bounds from mLeftTime and mRightTime, then pushes the duration text and
 * bounds to the listener, so setSelectedAreaListener must be called before the first draw or
 * touch.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.galrera.motiv.R;

import app.core.MediaStoreUtils;
import app.editor.TimelineView;

public class SelectedAreaView extends TimelineView {

    public static final int DEFAULT_INDEX = 0;

    public GestureDetectorCompat mGestureDetector;
    public int mViewWidth;
    public Paint mFillPaint;
    public Paint mStrokePaint;

    /**
     * Where the gesture started; ACTION_MOVE drags only after the finger is more than 10 away from
     * this point.
     */
    public float mDownX;
    public float mDownY;
    /**
     * Set once a drag passes that threshold, passed to changeTime, and cleared on every ACTION_UP.
     */
    public boolean mMoved;
    /**
     * True while drag is disabled and the finger is left of the left bound or right of the right
     * bound; in that mode each bound may only move outward.
     */
    public boolean mTouchInside;
    /**
     * Set by either drag method whenever a bound moves; gates the changeTime report on ACTION_UP.
     */
    public boolean mHasChange;

    public long mLastEventTime = 0;

    public boolean mLeftHandTouched;
    public boolean mRightHandTouched;

    /**
     * Bound positions in content pixels, scroll included; the Screen fields subtract getScrollX()
     * and hold the values from the last DOWN or drag.
     */
    public float mLeftX = minSpacing;
    public float mRightX;
    public float mLeftXScreen;
    public float mRightXScreen;

    /**
     * Bound times in ms; onDraw derives mLeftX and mRightX from these each frame.
     */
    public float mLeftTime;
    public float mRightTime;

    /**
     * Prev times are the bounds before the gesture and Last times the bounds after it; on
     * ACTION_UP the dragged side's Prev takes its Last value.
     */
    public float mPrevLeftTime;
    public float mPrevRightTime;

    public float mLastLeftTime;
    public float mLastRightTime;

    /**
     * Rightmost content x the right bound may reach; set with mRightX on size change and scaled
     * with zoom.
     */
    public float mMaxRightX;

    public boolean mDragEnabled = true;
    /**
     * 1 after a left drag, 2 after a right drag.
     */
    public int mDragTarget;

    public SelectionListener mListener;
    /**
     * Length of the track in ms, the time of the right bound at its maximum.
     */
    public long duration;
    /**
     * Set by the fade view while its handles are apart.
     */
    public boolean hasFade;

    /**
     * Fill alpha 100 of 255 keeps the timeline visible through the box; setWillNotDraw(false) lets
     * Android call onDraw for this view.
     */
    public SelectedAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFillPaint = createPaint(context.getColor(R.color.color_edit_selected_area_view_color));
        mFillPaint.setAlpha(100);

        mStrokePaint = createPaint(context.getColor(R.color.color_app_branded));

        mStrokePaint.setStrokeWidth(8.0f);
        mGestureDetector = new GestureDetectorCompat(context, new TouchGestureListener());

        setWillNotDraw(false);
    }

    /**
     * Chooses which Prev time ACTION_UP rolls forward.
     */
    private boolean getUndoEvent() {
        return mDragTarget == 1; // left
    }

    /**
     * Strips the minSpacing margin from mLeftX, then converts the pixel offset to ms through the
     * base class helpers.
     */
    public float getLeftTimeStamp() {
        return unitsToMs(this.fractionToOffset(mLeftX - minSpacing));
    }

    /**
     * Reverse of the timestamp getters: ms to units to pixel offset, plus the margin; the long
     * casts drop fractional values.
     */
    public final float timeToScreenX(float timeput) {
        float offset = (float) timeToUnits((long) timeput);
        return offsetForTime((long) offset) + minSpacing;
    }

    /**
     * Scroll offset that brings the left bound of the selected area back into
     * view while zoomed, limited to the scrollable range.
     */
    public int getResetScrollX() {
        // Left bound position relative to the visible window, margin removed.
        float timestamp = mLeftX - minSpacing - getScrollX();
        int pos = 0;
        int scale = 0;
        // At zoom 1 the whole track fits, so no scroll is needed.
        if (zoomFactor != 1) {
            if (timestamp == minSpacing)
                return 0;
            // Past mid-view the bound is centred, but scroll is capped at scale. Example: width
            // 1000, scroll 200, timestamp 700 gives 200 and total 400; with scale 300, pos is 300
            // - 200 = 100.
            if (mLeftX > mViewWidth / 2) {

                scale = (int) ((timelineWidth - computeHorizontalScrollRange()) * 0.9f);
                if (timestamp > (timelineWidth - (mViewWidth * 0.9f))) {
                    pos = scale - getScrollX();

                } else {
                    timestamp = timestamp - (mViewWidth / 2);
                    float total = getScrollX() + timestamp;
                    if (total > scale)
                        pos = scale - getScrollX();
                    else
                        pos = (int) timestamp;
                }
            } else {
                pos = (int) timestamp;
            }
            return pos;
        } else
            return 0;
    }

    public float getRightTimeStamp() {
        return unitsToMs(this.fractionToOffset(mRightX - minSpacing));
    }

    /**
     * Scales the right bound and its maximum with the content; onDraw rebuilds both pixel bounds
     * from their times anyway.
     */
    @Override
    public void zoomIn(float factor, float appearedWidth) {
        super.zoomIn(factor, appearedWidth);
        mRightX *= factor;
        mMaxRightX *= factor;
        invalidate();
    }

    @Override
    public void zoomOut(float factor, float appearedWidth) {
        super.zoomOut(factor, appearedWidth);
        mRightX /= factor;
        mMaxRightX /= factor;
        resetScroll();
        invalidate();
    }

    public final float distanceToHandle(float targetX, float targetY, float y) {
        float yt = getHeight() / 4;
        float ym = getHeight() * 3 / 4;
        return Math.min(dpDistance(targetX, targetY, y, yt),
                Math.min(dpDistance(targetX, targetY, y, ym) * 1.25f,
                        dpDistance(targetX, targetY, y, targetY) * 1.5f));
    }

    public final Path createHandlePath(float x1, float y1, float x2, float y2, float x3, float y3) {
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.close();
        return p;
    }

    /**
     * Perpendicular distance from the target to the infinite line through both points, |cross
     * product| / length. For a vertical line at x 500, a touch at x 560 is 60 away and counts. If
     * both points coincide the division yields NaN and the result is false.
     */
    public final boolean isPointNearLine(float x1, float y1, float x2, float y2, float targetX,
                                         float targetY) {
        float top = x2 - x1;
        float bot = y2 - y1;
        double norm = Math.sqrt(top * top + bot * bot);
        double dist = Math.abs((targetX - x1) * bot - (targetY - y1) * top) / norm;
        float tolerance = 80f;

        return dist < tolerance;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are recomputed from times on every frame so zoom and scroll changes show without
        // touching the pixel fields.
        super.onDraw(canvas);
        mViewWidth = canvas.getWidth();
        mLeftX = timeToScreenX(mLeftTime);

        mRightX = timeToScreenX(mRightTime);

        // Draw "selected area"
        canvas.drawLine(mLeftX, 0, mLeftX, canvas.getHeight(), mStrokePaint);
        canvas.drawLine(mRightX, 0, mRightX, canvas.getHeight(), mStrokePaint);
        canvas.drawRect(new RectF(mLeftX, 0, mRightX, canvas.getHeight()), mFillPaint);

        // Top grips start below the header strip rather than at y 0.
        float headerHeight = getResources().getDimension(R.dimen.edit_dummy_view_height);

        // Each grip is a 30 px right triangle pointing inward: left grips extend right, right
        // grips extend left.
        canvas.drawPath(createHandlePath(mLeftX, headerHeight, mLeftX + 30, headerHeight, mLeftX,
                headerHeight + 30), mStrokePaint);
        canvas.drawPath(
                createHandlePath(mLeftX, canvas.getHeight(), mLeftX + 30, canvas.getHeight(), mLeftX,
                        canvas.getHeight() - 30), mStrokePaint);

        canvas.drawPath(createHandlePath(mRightX, headerHeight, mRightX - 30, headerHeight, mRightX,
                headerHeight + 30), mStrokePaint);
        canvas.drawPath(createHandlePath(mRightX, canvas.getHeight(), mRightX - 30,
                canvas.getHeight(), mRightX, canvas.getHeight() - 30), mStrokePaint);

        // This value is in seconds despite its name. For 12345 ms it is 12.345, giving "00:12" from
        // formatDuration, tenths digit 3 (123 % 10) and hundredths digit 4 (1234 % 10).
        double millis = (getRightTimeStamp() - getLeftTimeStamp()) / 1000.0;
        timeText = MediaStoreUtils.formatDuration((long) millis).toString();
        int tens = (int) (millis * 10) % 10;
        int hunds = (int) (millis * 100) % 10;

        // Slots 0 to 2 of timeBuffer are overwritten each frame with the decimal point and two
        // fraction digits.
        timeBuffer.put(0, '.');

        timeBuffer.put(1, (char) Character.forDigit(tens, 10));
        timeBuffer.put(2, (char) Character.forDigit(hunds, 10));

        String timestamp = timeText + timeBuffer.toString();
        mListener.setStampText(timestamp);
        mListener.setBound(mLeftX, mRightX);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Starts the right bound at 90% of the timeline width past the margin and makes that its
        // maximum, discarding any earlier pixel value.
        mRightX = minSpacing + timelineWidth * 0.9f;
        mMaxRightX = mRightX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A hidden view returns false so touches pass to views beneath it.
        if (getVisibility() == GONE) {
            return false;
        }

        // onDown returns false, so ACTION_DOWN still reaches the switch; a tap's ACTION_UP is
        // consumed here and skips the change report.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Both flags can be true when the bounds are within 80 px of each other.
                mLeftHandTouched = isTouchingLeftHandle(event);
                mRightXScreen = mRightX - getScrollX();
                mRightHandTouched = isPointNearLine(mRightXScreen, 0, mRightXScreen, getHeight(),
                        event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                boolean draggingHandle = false;
                // With drag enabled any move may drag; otherwise only a finger outside the
                // selected area may.
                if (mDragEnabled) {
                    draggingHandle = true;
                    mTouchInside = false;
                } else {
                    if (x < mLeftX - getScrollX()) {
                        mTouchInside = true;
                        draggingHandle = true;
                    }

                    else if (x > mRightX - getScrollX()) {
                        mTouchInside = true;
                        draggingHandle = true;
                    }
                }

                if (draggingHandle && (mLeftHandTouched || mRightHandTouched)) {
                    float dist = dpDistance(mDownX, mDownY, event.getX(), event.getY());
                    if (dist > 10) {
                        mMoved = true;
                        x = event.getX();

                        boolean leftTouched = mLeftHandTouched;
                        boolean rightTouched = mRightHandTouched;

                        if (mTouchInside) {
                            if (leftTouched && rightTouched) {
                                // With the left bound at its minimum and the finger past the right
                                // bound, control passes to the right handle so the area grows
                                // rightward.
                                if (mLeftX == minSpacing && x > mRightX - getScrollX()) {
                                    mLeftHandTouched = false;
                                    mRightHandTouched = true;
                                    dragRightHandle(x, rightTouched);
                                }
                            }

                            if (leftTouched) {
                                if (x < mLeftX - getScrollX())
                                    dragLeftHandle(x, leftTouched);
                            } else if (rightTouched && x > mRightX - getScrollX())
                                dragRightHandle(x, rightTouched);
                        } else if (leftTouched)
                            dragLeftHandle(x, leftTouched);
                        else if (rightTouched)
                            dragRightHandle(x, rightTouched);

                        // Redraws only while the bounds stay ordered.
                        if (mLeftX < mRightX)
                            invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mHasChange) {
                    boolean moveLeft = getUndoEvent();
                    // The moveLeft flag tells the listener which pair of times changed.
                    mListener.changeTime(mMoved, (long) mPrevLeftTime, (long) mPrevRightTime,
                            (long) mLastLeftTime, (long) mLastRightTime, moveLeft);
                    if (moveLeft) {
                        mPrevLeftTime = mLastLeftTime;
                    } else {
                        mPrevRightTime = mLastRightTime;
                    }
                    mHasChange = false;
                }
                mMoved = false;
                break;
        }
        return true;
    }

    public final boolean isTouchingLeftHandle(MotionEvent event) {
        // Also refreshes mLeftXScreen, which onLongPress reads as the menu anchor.
        mLeftXScreen = mLeftX - getScrollX();
        return isPointNearLine(mLeftXScreen, 0, mLeftXScreen, getHeight(), event.getX(), event.getY());
    }

    public final void dragLeftHandle(float newValue, boolean shouldUndo) {
        // only drag between the min bound and the right handle
        if (newValue > minSpacing + 10 && newValue < mRightXScreen) {
            mHasChange = true;
            mLeftXScreen = newValue;
            mLeftX = newValue + getScrollX();
            mListener.setSelectedAreaBoundUpdate(mLeftX, pixelsToMs(mLeftX - minSpacing), shouldUndo, false);

            mLeftTime = getLeftTimeStamp();
            mDragTarget = 1;
            mLastLeftTime = mLeftTime;

            // Near the right edge the bound is pushed by the remaining distance to the edge and
            // the listener scrolls the same amount. Example: width 1000, minSpacing 20, screen x
            // 900 exceeds 880, so it moves 100 further. The cap keeps the bound from passing the
            // right marker minus the left marker's gap.
            if (mLeftXScreen > getWidth() * 0.90f - minSpacing) {

                float leftMarkPos = mListener.getLeftCircleScreenPosition();
                float rightMarkPos = mListener.getRightCircleScreenPosition();
                float offsetFromLeftCircle = leftMarkPos - mLeftX;
                float offset = getWidth() - mLeftXScreen;
                mLeftX += Math.abs(offset);
                float maxAllowedValue = rightMarkPos - offsetFromLeftCircle;
                if (mLeftX > maxAllowedValue)
                    mLeftX = maxAllowedValue;

                mLeftTime = getLeftTimeStamp();
                mListener.setSelectedAreaBoundUpdate(mLeftX, pixelsToMs(mLeftX - minSpacing), mLeftHandTouched, false);
                mListener.setOffset(Math.abs(offset));
            }
            else if (minSpacing > mLeftXScreen * 0.5f) {
                mLeftX -= mLeftXScreen;

                if (mLeftX < minSpacing) {
                    mLeftX = minSpacing;
                }
                mLeftTime = getLeftTimeStamp();
                mListener.setSelectedAreaBoundUpdate(mLeftX, pixelsToMs(mLeftX - minSpacing), mLeftHandTouched, false);
                mListener.setOffset(-mLeftXScreen);
            }
        }
    }

    public final void dragRightHandle(float newValue, boolean shouldUndo) {
        // only drag between the left handle and the maximum right bound
        if (newValue < mMaxRightX / zoomFactor && newValue > mLeftXScreen) {
            mHasChange = true;

            mRightXScreen = newValue;
            mRightX = newValue + getScrollX();
            // The flag is negated relative to dragLeftHandle.
            mListener.setSelectedAreaBoundUpdate(mRightX, pixelsToMs(mRightX - minSpacing), !shouldUndo, false);

            mRightTime = getRightTimeStamp();
            mDragTarget = 2;
            mLastRightTime = mRightTime;

            if (minSpacing > mRightXScreen * 0.5f) {
                float leftMarkPos = mListener.getLeftCircleScreenPosition();
                float rightMarkPos = mListener.getRightCircleScreenPosition();
                // Keeps the right bound at least as far from the left marker as it was from the
                // right marker.
                float minAllowedValue = leftMarkPos + (mRightX - rightMarkPos);
                mRightX -= mRightXScreen;

                if (mRightX < minAllowedValue)
                    mRightX = minAllowedValue;

                mRightTime = getRightTimeStamp();

                mListener.setSelectedAreaBoundUpdate(mRightX, pixelsToMs(mRightX - minSpacing), !mRightHandTouched, false);
                mListener.setOffset(-mRightXScreen);
            } else if (mRightXScreen > getWidth() * 0.90f) {

                float offset = getWidth() - mRightXScreen;
                mRightX += Math.abs(offset);
                // Past the playhead the bound is set to the playhead plus the margin.
                if (mRightX > playheadX) {
                    mRightX = playheadX + minSpacing;
                }
                mRightTime = getRightTimeStamp();
                mListener.setSelectedAreaBoundUpdate(mRightX, pixelsToMs(mRightX - minSpacing), !mRightHandTouched, false);
                mListener.setOffset(Math.abs(offset));
            }
        }
    }

    public interface SelectionListener {
        void changeTime(boolean moved, long prevStart, long prevEnd, long lastStart, long lastEnd,
                        boolean lefTouched);

        void setStampText(String text);

        void setBound(float left, float right);

        /**
         * isRightTouch receives shouldUndo from left drags and its negation from right drags.
         */
        void setSelectedAreaBoundUpdate(float boundX, float stampTime, boolean isRightTouch,
                                        boolean leftdragged);

        void disableEdgeDetector();

        float getLeftCircleScreenPosition();

        float getRightCircleScreenPosition();

        void setOffset(float offset);

        void timeStampVisibility(float x);

        void setContextMenu(boolean isLeft, float x, int timelineWidth);

    }

    public void setSelectedAreaListener(SelectionListener listener) {
        mListener = listener;
    }

    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            mListener.timeStampVisibility(event.getX());
            return true;
        }

        /**
         * Anchors the menu at the left bound if the press is near it, otherwise at the right
         * bound's last recorded screen x.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            float contextX;
            boolean isLeft = isTouchingLeftHandle(event);
            if (isLeft) {
                contextX = mLeftXScreen;

            } else {
                contextX = mRightXScreen;
            }
            mListener.disableEdgeDetector();

            int timelineWidth = SelectedAreaView.this.timelineWidth;
            mListener.setContextMenu(isLeft, contextX, timelineWidth);
        }
    }
}
