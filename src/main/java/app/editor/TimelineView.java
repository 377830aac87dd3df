/*
 * Holds the scaling state for a horizontally scrolled timeline. It converts between milliseconds,
 * timeline units (timeScale per second) and pixels, and provides zoom and scroll helpers.
 * setTimeline sets timeScale and scrollOffset, which the conversions divide by, so it must run
 * before them. timelineWidth starts as the shorter screen side, is scaled by zoomIn and zoomOut,
 * and is recomputed in onSizeChanged. The conversions map the whole track onto 90% of that width.
 */
package app.editor;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.nio.CharBuffer;

public class TimelineView extends View {
    public float density;
    public int labelWidth;
    public float minSpacing;
    public float playheadX;
    /**
     * Set by setTimeline to the track length in timeline units; the pixel and time conversions
     * divide by it.
     */
    public int scrollOffset;
    public float scaledMargin;
    public int screenSize;
    public int timeScale;
    public int timelineWidth;
    public float zoomFactor = 1.0f;

    public final CharBuffer timeBuffer = CharBuffer.allocate(3);
    public String timeText = "00:00";

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBasicParameters(context);
    }

    /**
     * scaledMargin is 1.5 dp in pixels, labelWidth is 4.2 of those truncated, and minSpacing is 10
     * of those. At density 2 that gives 3 px, 12 px and 30 px.
     */
    private void setBasicParameters(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledMargin = 1.5f * this.density;
        this.labelWidth = (int) (this.scaledMargin * 4.2f);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Taking the shorter display side gives the same starting width in either orientation.
        this.timelineWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        this.screenSize = this.timelineWidth;
        this.minSpacing = this.scaledMargin * 10.0f;
    }

    /**
     * Euclidean distance between two pixel points, divided by density to give dp.
     */
    public float dpDistance(float x1, float y1, float x2, float y2) {
        float xDps = x1 - x2;
        float yDis = y1 - y2;
        return ((float) Math.sqrt((double) ((xDps * xDps) + (yDis * yDis)))) / this.density;
    }

    /**
     * Maps a pixel x to timeline units as x / (0.9 × timelineWidth) × scrollOffset. With width
     * 1000 and scrollOffset 4500, x = 450 gives 0.5 × 4500 = 2250.
     */
    public float fractionToOffset(float fraction) {
        return ((fraction / (((float) this.timelineWidth) * 0.9f)) * ((float) this.scrollOffset));
    }

    /**
     * Integer math, truncated: with timeScale 10, 1234 ms gives 12340 / 1000 = 12.
     */
    public long timeToUnits(long timeMs) {
        return (((long) this.timeScale) * timeMs) / 1000;
    }

    public float unitsToMs(float units) {
        return units / ((float) this.timeScale) * 1000.0f;
    }

    public Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /**
     * Chains fractionToOffset and the units-to-ms step. With the numbers above and timeScale 10, x
     * = 450 gives 2250 units, which is 225000 ms.
     */
    public float pixelsToMs(float xPos) {
        return fractionToOffset(xPos) / ((float) this.timeScale) * 1000.0f;
    }

    /**
     * Inverse of fractionToOffset: timeline units to pixels within 90% of timelineWidth.
     */
    public float offsetForTime(long time) {
        return ((((float) time) / ((float) this.scrollOffset)) * (((float) this.timelineWidth) * 0.9f));
    }

    /**
     * scrollOffset becomes the track length in units, so playheadX lands on the track end at 0.9 ×
     * timelineWidth.
     */
    public void setTimeline(long trackLength, int scaleFactor) {
        this.timeScale = scaleFactor;
        this.scrollOffset = (int) ((((long) scaleFactor) * trackLength) / 1000);
        this.playheadX = offsetForTime((long) this.scrollOffset);
    }

    public void resetScroll() {
        scrollBy(0 - computeHorizontalScrollOffset(), 0);
    }

    /**
     * Width and playheadX are scaled by the same factor, so the playhead keeps its fraction of the
     * width. zoomFactor stores the caller's total zoom for onSizeChanged.
     */
    public void zoomIn(float zoomDelta, float currentZoom) {
        this.timelineWidth = (int) (((float) this.timelineWidth) * zoomDelta);
        this.playheadX *= zoomDelta;
        this.zoomFactor = currentZoom;
    }

    public void zoomOut(float zoomDelta, float currentZoom) {
        this.timelineWidth = (int) (((float) this.timelineWidth) / zoomDelta);
        this.playheadX /= zoomDelta;
        this.zoomFactor = currentZoom;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the width from the new view width and the stored zoom, then puts playheadX
        // back at the track end.
        this.timelineWidth = (int) (((float) w) * this.zoomFactor);
        this.playheadX = offsetForTime((long) this.scrollOffset);
    }

    public void setScrollDis(float scrollDistance) {
        scrollBy((int) scrollDistance, 0);
    }

    /**
     * Treats scrollDistance as an absolute position: it scrolls back to 0 first, then forward by
     * that amount.
     */
    public void setScrollDistAfterOrientationChange(int scrollDistance) {
        resetScroll();
        scrollBy(scrollDistance, 0);
    }
}
