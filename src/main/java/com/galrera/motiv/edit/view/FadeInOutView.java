/*
 * Draws two fade handles on a timeline and lets the user drag them: the left handle's distance
 * from minBound is the fade-in and the right handle's distance from maxBound is the fade-out.
 * ACTION_DOWN picks the nearer handle. ACTION_MOVE drags it, either on its own or mirrored so both
 * fades stay equal. ACTION_UP reports the base (before) and current (after) stamps to the
 * listener. Each handle is held as content x, screen x (content x minus scroll) and a millisecond
 * stamp; onDraw rebuilds x from the stamps, so the stamps are the lasting state. setFadeListener
 * must be called before the first draw, since onDraw reaches the listener through setRepeatMode.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrera.motiv.R;

import app.editor.TimelineView;

public class FadeInOutView extends TimelineView {
    public Paint linePaint;
    public Paint circlePaint;
    /**
     * Which handle the current gesture moves; set on ACTION_DOWN, and a fresh drag may flip it
     * once the handles have met.
     */
    public boolean draggingLeft = true;
    /**
     * Added to the view height when centerY is computed in onSizeChanged.
     */
    public final int topOffset = (int) getResources().getDimension(R.dimen.wave_text_loc);
    public float touchDownX;
    public float touchDownY;
    public float leftCurveRadius = 0;
    public float rightCurveRadius = 0;
    /**
     * Stamps as of the last report to the listener; they are sent as the "before" values on
     * ACTION_UP and in notifyEdgeChange, then moved to the current stamps.
     */
    public float leftStampBase;
    public float rightStampBase;
    /**
     * Set by each drag setter and cleared on ACTION_UP after the change is reported, so a tap with
     * no movement reports nothing.
     */
    public boolean changed = false;
    public FadeListener fadeListener;
    public boolean dragging;
    public boolean crossed;
    public boolean repeatMode;
    public boolean mirrorMode;
    public float centerY;
    /**
     * In mirror mode the handles may not pass limitX; limitStamp is its time and is refreshed in
     * setBoundary.
     */
    public float limitX;
    public float limitStamp;
    public float leftX;
    public float rightX;
    public float leftScreenX;
    public float rightScreenX;
    public float leftTimeStamp;
    public float rightTimeStamp;
    /**
     * Content x of the area edges that the fade-in starts from and the fade-out ends at.
     */
    public float minBound;
    public float maxBound;

    public FadeInOutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint = createPaint(context.getColor(R.color.color_edit_fade_in_fade_out));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(scaledMargin);
        linePaint.setAntiAlias(true);
        circlePaint = createPaint(context.getColor(R.color.color_edit_fade_in_fade_out));
        circlePaint.setStrokeWidth(scaledMargin);
    }

    /**
     * Moves one edge to bound and keeps the handle's offset from that edge; for example minBound
     * 100, leftX 160 and setBoundary(200, true, false) give leftX 260. syncSelectedArea then
     * pushes outward if the handles crossed, and the base stamp is reset so the next report starts
     * from here.
     */
    public void setBoundary(float bound, boolean left, boolean fromDrag) {
        if (left) {
            float diff = leftX - minBound;
            minBound = bound;
            leftX = bound + diff;
            syncSelectedArea(left);
            leftStampBase = leftTimeStamp = getLeftTimeStamp();
        } else {
            float diff = maxBound - rightX;
            maxBound = bound;
            rightX = bound - diff;
            syncSelectedArea(left);
            rightStampBase = rightTimeStamp = getRightTimeStamp();
        }
        // hasSelection also writes selectedArea.hasFade as a side effect, so it must run even when
        // fromDrag is true.
        if (hasSelection() || fromDrag) {
            limitStamp = xToTime(limitX);
            invalidate();
        }
    }

    public void setLeftStamp(long stamp) {
        // Clamps so the fade-in never starts before the time at minBound; for example a bound time
        // of 2000 and a stamp of 1500 give 2000. The long cast drops the fractional milliseconds
        // of the bound.
        float x = xToTime(minBound);
        leftTimeStamp = stamp < x ? (long) x : stamp;
        leftStampBase = leftTimeStamp;
        invalidate();
    }

    public void setRightStamp(long stamp) {
        // Clamps so the fade-out never ends after the time at maxBound.
        float x = xToTime(maxBound);
        rightTimeStamp = stamp > x ? (long) x : stamp;
        rightStampBase = rightTimeStamp;
        invalidate();
    }

    public void setFadeListener(FadeListener fadeListener) {
        this.fadeListener = fadeListener;
    }

    public void setFadeMirrorMode(boolean mode) {
        this.mirrorMode = mode;
        float minTime = xToTime(minBound);
        float maxTime = xToTime(maxBound);
        // leftSpace and rightSpace are the fade-in and fade-out lengths in ms.
        float leftSpace = leftTimeStamp - minTime;
        float rightSpace = maxTime - rightTimeStamp;
        // Entering mirror mode: make both fades as long as the shorter one
        if (mirrorMode && Math.abs(leftSpace - rightSpace) > 100) {
            // The longer fade is cut to the shorter one; for example minTime 0, maxTime 10000,
            // stamps 1000 and 7000 give spaces 1000 and 3000, so rightTimeStamp becomes 9000.
            if (leftSpace < rightSpace) {
                draggingLeft = false;
                // Runs before the stamp changes, so the listener gets the old base; the base is
                // then overwritten with the new stamp just below.
                notifyEdgeChange();
                rightTimeStamp = maxTime - leftSpace;
                rightStampBase = rightTimeStamp;
                rightX = timeToX(rightTimeStamp);
                // Fade-out length in ms, in the same form setRightX reports.
                float ratio = pixelsToMs(maxBound - minSpacing) - rightTimeStamp;
                ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(rightX, ratio);
            } else {
                draggingLeft = true;
                notifyEdgeChange();
                leftTimeStamp = minTime + rightSpace;
                leftStampBase = leftTimeStamp;
                leftX = timeToX(leftTimeStamp);
                float ratio = leftTimeStamp - pixelsToMs(minBound - minSpacing);
                ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(leftX, ratio);
            }
            invalidate();
        }
    }

    public void setRepeatMode(boolean mode) {
        // Sends the player the area in whole ms and both fade lengths; for example bounds at 2000
        // and 8000 with stamps 3000 and 7500 give left 1000 and right 500. onDraw calls this on
        // every redraw.
        this.repeatMode = mode;
        long minTime = (long) xToTime(minBound);
        long maxTime = (long) xToTime(maxBound);
        long left = (long) leftTimeStamp - minTime;
        long right = maxTime - (long) rightTimeStamp;
        ((EditUiView.FadeEditListener) fadeListener).editUiView.bridge.player
                .setRange(minTime, maxTime, left, right);
    }

    /**
     * Takes a screen x and clamps it between the left edge and the right handle. Past the right
     * handle, or at or past the right edge, it snaps to the right handle; at or before the left
     * edge it snaps to the edge. Scroll is then added back to get content x.
     */
    private void setLeftX(float startX) {
        float lastX = leftX;
        if (startX > (minBound - getScrollX()) && startX < (maxBound - getScrollX())) {
            if (startX > rightScreenX) {
                leftScreenX = rightScreenX;
            } else {
                leftScreenX = startX;
            }
        } else if (startX <= (minBound - getScrollX())) {
            leftScreenX = minBound - getScrollX();
        } else {
            leftScreenX = rightScreenX;
        }

        changed = true;
        leftX = leftScreenX + getScrollX();
        leftTimeStamp = getLeftTimeStamp();
        // Both stamps are recomputed from the current x values even though only the left handle
        // moved.
        rightTimeStamp = getRightTimeStamp();
        // The listener is told only on a real move; ratio is the fade-in length measured from the
        // time at minBound.
        if (lastX != leftX) {
            float ratio = leftTimeStamp - pixelsToMs(minBound - minSpacing);
            ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(leftX, ratio);
        }
    }

    /**
     * Clamps the left handle between minBound and limitX, then places the right handle the same
     * distance inside maxBound; for example minBound 100, maxBound 900 and leftX 250 give rightX
     * 750.
     */
    private void setMirrorLeftX(float startX) {
        float lastX = leftX;
        if (startX > minBound - getScrollX()) {
            if (startX > (limitX - getScrollX())) {
                leftScreenX = limitX - getScrollX();
                leftX = limitX;
            } else {
                leftScreenX = startX;
                leftX = startX + getScrollX();
            }
        } else {
            leftScreenX = minBound - getScrollX();
            leftX = leftScreenX + getScrollX();
        }

        changed = true;
        float diff = leftX - minBound;
        rightX = maxBound - diff;
        rightScreenX = rightX - getScrollX();
        leftTimeStamp = getLeftTimeStamp();
        rightTimeStamp = getRightTimeStamp();
        if (lastX != leftX) {
            float ratio = leftTimeStamp - pixelsToMs(minBound - minSpacing);
            ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(leftX, ratio);
        }
    }

    /**
     * Same as setMirrorLeftX from the right side: the right handle is kept between limitX and
     * maxBound and the left handle is mirrored from minBound.
     */
    private void setMirrorRightX(float startX) {
        float lastX = rightX;
        if (startX < maxBound - getScrollX()) {
            if (startX < (limitX - getScrollX())) {
                rightScreenX = limitX - getScrollX();
                rightX = limitX;
            } else {
                rightScreenX = startX;
                rightX = startX + getScrollX();
            }
        } else {
            rightScreenX = maxBound - getScrollX();
            rightX = rightScreenX + getScrollX();
        }

        changed = true;
        float diff = maxBound - rightX;
        leftX = minBound + diff;
        leftScreenX = leftX - getScrollX();
        rightTimeStamp = getRightTimeStamp();
        leftTimeStamp = getLeftTimeStamp();

        if (lastX != rightX) {
            float ratio = pixelsToMs(maxBound - minSpacing) - rightTimeStamp;
            ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(rightX, ratio);
        }
    }

    /**
     * Same as setLeftX from the right side: the right handle is kept between the left handle and
     * maxBound.
     */
    private void setRightX(float endX) {
        float lastX = rightX;
        if (endX < maxBound - getScrollX() && endX > minBound - getScrollX()) {
            if (endX < leftScreenX) {
                rightScreenX = leftScreenX;
            } else {
                rightScreenX = endX;
            }
        } else if (endX >= maxBound - getScrollX()) {
            rightScreenX = maxBound - getScrollX();
        } else {
            rightScreenX = leftScreenX;
        }

        changed = true;
        rightX = rightScreenX + getScrollX();
        rightTimeStamp = getRightTimeStamp();
        leftTimeStamp = getLeftTimeStamp();
        if (lastX != rightX) {
            float ratio = pixelsToMs(maxBound - minSpacing) - rightTimeStamp;

            ((EditUiView.FadeEditListener) fadeListener).onFadeMoved(rightX, ratio);
        }
    }

    public final float timeToX(float timeStamp) {
        // Reverses xToTime: the stamp goes through the base class's timeToUnits and offsetForTime,
        // then minSpacing, the leading margin xToTime subtracts, is added back. Both casts
        // truncate.
        return minSpacing + offsetForTime((long) timeToUnits((long) timeStamp));
    }

    public float getLeftCircleScreenPosition() {
        return leftX - getScrollX();
    }

    public float getLeftTimeStamp() {
        return unitsToMs(fractionToOffset(leftX - minSpacing));
    }

    public float getRightCircleScreenPosition() {
        return rightX - getScrollX();
    }

    public float getRightTimeStamp() {
        return unitsToMs(fractionToOffset(rightX - minSpacing));
    }

    public final float xToTime(float x) {
        // Removes the minSpacing margin before converting, so x equal to minSpacing maps to offset
        // zero.
        return unitsToMs(fractionToOffset(x - minSpacing));
    }

    @Override
    public void zoomOut(float sixNumber1, float sixNumber2) {
        // Scales rightX by the inverse factor and resets scroll; onDraw then rebuilds both x
        // values from the stamps.
        super.zoomOut(sixNumber1, sixNumber2);
        rightX /= sixNumber1;
        resetScroll();
        invalidate();
    }

    @Override
    public void zoomIn(float zoomFactor, float xNumber) {
        super.zoomIn(zoomFactor, xNumber);
        rightX *= zoomFactor;
        invalidate();
    }

    public final boolean hasSelection() {
        // True when the handles sit at different x; the result is also stored in
        // selectedArea.hasFade, so calling it changes shared state.
        if (leftX != rightX) {
            ((EditUiView.FadeEditListener) fadeListener).editUiView.selectedArea.hasFade = true;
            return true;
        }

        ((EditUiView.FadeEditListener) fadeListener).editUiView.selectedArea.hasFade = false;
        return false;
    }

    private void getCurveRadius() {
        // Radius is 0.8 of the fade width in dp, capped at 150; for example a 300 px width at
        // density 2 gives 120.
        leftCurveRadius = Math.abs(minBound - leftX) / density * 0.8f;
        if (leftCurveRadius > 150) {
            leftCurveRadius = 150;
        } else if (leftCurveRadius <= 0) {
            // A zero-width fade still gets a small radius of 0.15.
            leftCurveRadius = 0.15f;
        }

        rightCurveRadius = Math.abs(maxBound - rightX) / density * 0.8f;
        if (rightCurveRadius > 150) {
            rightCurveRadius = 150;
        } else if (rightCurveRadius <= 0.15f) {
            rightCurveRadius = 0.15f;
        }
    }

    public final void drawCurve(Canvas canvas, float sx, float sy, float ex, float ey, float radius) {
        Path path = new Path();
        // The control point sits radius away from the segment's midpoint, at the segment's angle
        // (in degrees) minus 90 converted back to radians. A negative radius bends the curve to
        // the other side, which is why the left curve is drawn with -leftCurveRadius.
        float midX = sx + (ex - sx) / 2;
        float midY = sy + (ey - sy) / 2;
        double radians = Math.atan2(midY - sy, midX - sx) * (180 / Math.PI) - 90;
        double angle = Math.toRadians(radians);
        float controlX = (float) (midX + radius * Math.cos(angle));
        float controlY = (float) (midY + radius * Math.sin(angle));
        path.moveTo(sx, sy);

        path.cubicTo(sx, sy, controlX, controlY, ex, ey);
        canvas.drawPath(path, linePaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // x is rebuilt from the stamps each frame, so handles follow scroll and zoom changes.
        leftX = timeToX(leftTimeStamp);
        rightX = timeToX(rightTimeStamp);
        canvas.drawCircle(leftX, centerY, labelWidth, circlePaint);
        canvas.drawCircle(rightX, centerY, labelWidth, circlePaint);
        canvas.drawLine(leftX, centerY, rightX, centerY, linePaint);

        getCurveRadius();
        // Each curve runs from a handle at centerY down to the bottom of the canvas at its edge.
        drawCurve(canvas, leftX, centerY, minBound, canvas.getHeight(), -leftCurveRadius);
        drawCurve(canvas, rightX, centerY, maxBound, canvas.getHeight(), rightCurveRadius);
        setRepeatMode(repeatMode);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        timelineWidth = (int) (w * zoomFactor);
        // Middle of the height shifted down by half of topOffset; for example h 200 and topOffset
        // 40 give 120.
        centerY = (h + topOffset) / 2F;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed unless the view is GONE.
        if (getVisibility() == View.GONE) {
            return false;
        }
        boolean shouldTouch = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                leftScreenX = leftX - getScrollX();
                rightScreenX = rightX - getScrollX();
                double leftDistance = Math.sqrt(Math.pow((leftScreenX - event.getX()), 2)
                        + Math.pow((centerY - event.getY()), 2));
                double rightDistance = Math.sqrt(Math.pow((rightScreenX - event.getX()), 2)
                        + Math.pow((centerY - event.getY()), 2));
                // The right handle is chosen when it is nearer, when the left one is 150 px or
                // more away, or when the left one is within 10 px of the screen's left side; for
                // example distances 40 and 60 pick the left handle.
                if (leftDistance > rightDistance || leftDistance >= 150 || leftScreenX <= 10) {
                    draggingLeft = false;
                } else {
                    draggingLeft = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Once the two handles meet, keep them together
                if (leftTimeStamp < rightTimeStamp) {
                    crossed = false;
                } else {
                    crossed = true;
                    if (draggingLeft) {
                        rightScreenX = leftScreenX;
                        rightX = leftX;
                    } else {
                        leftScreenX = rightScreenX;
                        leftX = rightX;
                    }
                }
                // Once the handles have met, a drag already under way only continues outward. A
                // new drag picks its handle from the direction of movement since touch-down.
                if (crossed) {
                    if (dragging) {
                        if ((draggingLeft && x < leftScreenX) || (!draggingLeft && x > rightScreenX)) {
                            shouldTouch = true;
                        }
                    } else {
                        if (x < touchDownX) {
                            draggingLeft = true;
                        } else {
                            draggingLeft = false;
                        }
                        shouldTouch = true;
                    }
                } else {
                    shouldTouch = true;
                }
                if (shouldTouch) {
                    float distance = dpDistance(touchDownX, touchDownY, event.getX(),
                            event.getY());
                    // A move under 10 dp from touch-down is ignored, so a tap does not shift a
                    // handle.
                    if (distance > 10) {
                        dragging = true;
                        float dragX = event.getX();
                        if (draggingLeft) {
                            if (mirrorMode) {
                                setMirrorLeftX(dragX);
                            } else {
                                setLeftX(dragX);
                            }
                        } else {
                            if (mirrorMode) {
                                setMirrorRightX(dragX);
                            } else {
                                setRightX(dragX);
                            }
                        }

                        if (mirrorMode) {
                            // In mirror mode, a stamp that passes limitStamp pins both stamps to
                            // it.
                            if (leftTimeStamp > limitStamp || rightTimeStamp < limitStamp) {
                                leftTimeStamp = limitStamp;
                                rightTimeStamp = limitStamp;
                            }
                        }

                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The listener gets the base stamps as before and the current stamps as after. In
                // mirror mode the last argument is false; otherwise it says whether the left
                // handle moved.
                if (changed) {
                    if (mirrorMode) {
                        ((EditUiView.FadeEditListener) fadeListener).onFadeChanged(dragging,
                                (long) leftStampBase, (long) rightStampBase,
                                (long) leftTimeStamp, (long) rightTimeStamp, false);

                        if (draggingLeft) {
                            // The mirrored handle moved by the same amount as the dragged one; for
                            // example a left base of 1000 moved to 1500 turns a right base of 9000
                            // into 8500.
                            rightStampBase = rightStampBase - (leftTimeStamp - leftStampBase);
                            leftStampBase = leftTimeStamp;
                        } else {
                            leftStampBase = leftStampBase - (rightTimeStamp - rightStampBase);
                            rightStampBase = rightTimeStamp;
                        }
                    } else {
                        ((EditUiView.FadeEditListener) fadeListener).onFadeChanged(dragging,
                                (long) leftStampBase, (long) rightStampBase,
                                (long) leftTimeStamp, (long) rightTimeStamp, draggingLeft);
                        if (draggingLeft) {
                            leftStampBase = leftTimeStamp;
                        } else {
                            rightStampBase = rightTimeStamp;
                        }
                    }
                    changed = false;
                }
                // Reset on every lift, so the next gesture starts as a fresh drag.
                dragging = false;
                break;
        }
        return true;
    }

    public final void notifyEdgeChange() {
        // Reports the moving handle's previous base stamp, then rebases it to the current stamp.
        if (draggingLeft) {
            ((EditUiView.FadeEditListener) fadeListener).onFadeEdgeChanged((long) leftStampBase,
                    draggingLeft);
            leftStampBase = leftTimeStamp;
        } else {
            ((EditUiView.FadeEditListener) fadeListener).onFadeEdgeChanged((long) rightStampBase,
                    draggingLeft);
            rightStampBase = rightTimeStamp;
        }
    }

    // Pushes the selected area outward when the fade handles have passed each other
    public final void syncSelectedArea(boolean left) {
        // distance is the overlap. For example leftX 500, rightX 450 and left true move the
        // selection's left edge 50 px further out and shift leftX and minBound by the same amount,
        // so the handles line up again.
        if (leftX > rightX) {
            float distance = leftX - rightX;
            SelectedAreaView selectedAreaView =
                    ((EditUiView.FadeEditListener) fadeListener).editUiView.selectedArea;
            if (left) {
                selectedAreaView.mLeftX -= distance;
                selectedAreaView.mLeftXScreen = selectedAreaView.mLeftX - selectedAreaView.getScrollX();
                selectedAreaView.mLeftTime = selectedAreaView.getLeftTimeStamp();
                // The moved edge's time, from its x minus the selected area's margin, is shown as
                // both the duration text and the timestamp.
                float duration = selectedAreaView
                        .pixelsToMs(selectedAreaView.mLeftX - selectedAreaView.minSpacing);
                EditUiView.SelectionHandler listener =
                        (EditUiView.SelectionHandler) selectedAreaView.mListener;
                listener.editUiView.timeStamp.setDurationText((int) duration);
                listener.editUiView.timeStamp.setTimeMillis((long) duration);
            } else {
                selectedAreaView.mRightX += distance;
                selectedAreaView.mRightXScreen = selectedAreaView.mRightX - selectedAreaView.getScrollX();
                selectedAreaView.mRightTime = selectedAreaView.getRightTimeStamp();
                float duration = selectedAreaView
                        .pixelsToMs(selectedAreaView.mRightX - selectedAreaView.minSpacing);
                EditUiView.SelectionHandler listener =
                        (EditUiView.SelectionHandler) selectedAreaView.mListener;
                listener.editUiView.timeStamp.setDurationText((int) duration);
                listener.editUiView.timeStamp.setTimeMillis((long) duration);
            }
            selectedAreaView.invalidate();

            if (left) {
                leftX -= distance;
                minBound -= distance;
            } else {
                rightX += distance;
                maxBound += distance;
            }
        }
    }

    /**
     * Marker type only; callbacks are reached by casting the listener to
     * EditUiView.FadeEditListener.
     */
    public interface FadeListener {
    }
}
