package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.core.MediaStoreUtils;

import com.galrera.motiv.R;

/**
 * Draws a duration label inside a rounded box with a triangle marker below it that follows
 * the current x position.
 */

public class DurationMarkerView extends TimelineView {
    public RectF bounds;
    public Paint fillPaint;
    public Paint textPaint;
    public Paint markerPaint;

    public int cornerRadius;

    /**
     * Grows by triangleSide on each setViewParameters call.
     */
    public int totalWidth;

    public int triangleSide;
    public float width;
    public float halfWidth;
    public float centerX;
    public int padding;
    public float currentX;
    public float textY;
    public float textX;
    /**
     * This is the rightmost left edge the box can take with its right edge at playheadX, e.g.
     * playheadX 500 and width 120 give 380. It is recomputed after each call that may move
     * playheadX.
     */
    public float maxLeft;
    public int boxColor;
    public int textSize;
    public int labelColor;

    public String durationLabel = "00:00.0";

    public DurationMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // TimelineView methods
    //

    @Override
    public void setTimeline(long streamLength, int segmentLength) {
        super.setTimeline(streamLength, segmentLength);

        maxLeft = playheadX - width;
        // bounds must already be assigned, because this class never creates it.
        centerX = bounds.left + (width / 2);
    }


    @Override
    public void zoomIn(float scaleFactor, float xOffset) {
        super.zoomIn(scaleFactor, xOffset);
        maxLeft = playheadX - width;
        invalidate();
    }

    @Override
    public void zoomOut(float scaleFactor, float xOffset) {
        super.zoomOut(scaleFactor, xOffset);

        maxLeft = playheadX - width;

        // Only zooming out resets the scroll; zoomIn leaves it.
        resetScroll();

        invalidate();
    }

    /**
     * Moves the marker box to the specified x position only if it lies within an acceptable range
     * of x locations.
     *
     * @param x the x position of the requested marker location
     * @param scrollX the amount that the parent is currently scrolled
     */
    public void moveBox(float x, int scrollX) {
        // Up to maxLeft + halfWidth the box centres on x, or is pinned at the left when x +
        // minSpacing is not past centerX. Up to playheadX it is pinned at maxLeft, and beyond that
        // it stays put. For example, minSpacing 10, halfWidth 60, scrollX 0 and x 200 give left
        // 150, right 270 and textX 210.
        if (x <= maxLeft + halfWidth) {
            currentX = x;
            if (x + minSpacing > centerX) {
                // scrollX is added so that the bounds are in scrolled content coordinates.
                bounds.left = x + minSpacing + scrollX - halfWidth;
                bounds.right = bounds.left + width;
                textX = halfWidth + bounds.left;
            } else {
                bounds.left = minSpacing + scrollX;
                bounds.right = bounds.left + width;
                textX = halfWidth + bounds.left;
            }

        } else if (x <= playheadX) {

            currentX = x;
            bounds.left = maxLeft + minSpacing + scrollX;
            bounds.right = bounds.left + width;
            textX = halfWidth + bounds.left;
        }
        invalidate();
    }

    /**
     * Draws the box part of the duration marker.
     */
    public void drawBox(Canvas canvas) {
        canvas.drawRoundRect(bounds,cornerRadius, cornerRadius, fillPaint);
    }

    /**
     * Draws the time stamp displayed inside the duration marker box.
     */
    public void drawText(Canvas canvas) {
        // Ascent is negative, so subtracting it puts the top of the text at textY.
        canvas.drawText(durationLabel, textX, textY - textPaint.getFontMetricsInt().ascent, textPaint);
    }

    /**
     * Draws the marker that lies below the duration marker box.
     */
    public void drawMarker(Canvas canvas) {
        drawTriangle(canvas, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The box is drawn first so that the text and triangle paint over it.
        drawBox(canvas);
        drawText(canvas);
        drawMarker(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxLeft = playheadX - width;
    }

    /**
     * Draws a triangle below the duration marker box pointing at the current x position,
     * clipped to the horizontal extent of the box.
     */
    public void drawTriangle(Canvas canvas, float offsetX, float offsetY) {
        // The base is 2 * triangleSide wide, centred on the marker and 5 px above the box bottom
        // so it overlaps the box. The tip sits triangleSide below. For example, side 12, currentX
        // 100 and minSpacing 10 give a base from 98 to 122 and a tip at 110.
        float startX = minSpacing + currentX + offsetX - triangleSide;
        float y = bounds.height() - 5 + offsetY;

        float endX = startX + 2 * triangleSide;
        float tipX = minSpacing + currentX + offsetX;
        float tipY = bounds.height() + triangleSide + offsetY;

        // Near the box edges the base is clipped while the tip stays on x, so the triangle
        // narrows.
        if (startX < bounds.left) {
            startX = bounds.left;
        }
        if (endX > bounds.right) {
            endX = bounds.right;
        }
        Path triangle = new Path();
        triangle.setFillType(Path.FillType.EVEN_ODD);
        triangle.moveTo(startX, y);
        triangle.lineTo(endX, y);
        triangle.lineTo(tipX, tipY);
        triangle.close();
        canvas.drawPath(triangle, markerPaint);
    }

    //
    // Local initialization/getters/setters
    //

    public void initPaints(int paintColor, int textColor) {
        fillPaint = createPaint(paintColor);
        markerPaint = createPaint(paintColor);
        textPaint = createPaint(textColor);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL);

        // textSize must be set before initPaints, and initPaints must run before setViewParameters
        // measures text.
        textPaint.setTextSize(textSize);
    }

    /**
     * Formats a duration in seconds into the label text.
     */
    public void formatDuration(double duration) {
        timeText = MediaStoreUtils.formatDuration((long) duration).toString();

        // Digits are truncated, not rounded. For example, 12.345 s gives 3 and 4, and the label is
        // the formatted 12 s followed by ".34".
        int decimalSeconds = (int) (duration * 10) % 10;
        int hundredths = (int) (duration * 100) % 10;

        // The buffer must hold at least three characters.
        timeBuffer.put(0, '.');
        timeBuffer.put(1, Character.forDigit(decimalSeconds,10));
        timeBuffer.put(2, Character.forDigit(hundredths, 10));
        durationLabel = timeText + timeBuffer.toString();
    }

    /**
     * Sets the label from a duration in milliseconds and redraws the view.
     */
    public void setDurationText(int duration) {
        // Converts milliseconds to seconds, e.g. 83456 ms gives 83.456 s.
        double durationInSeconds = duration / 1000.0;
        formatDuration(durationInSeconds);
        invalidate();
    }

    public void setViewParameters(String str) {
        padding = getResources().getDimensionPixelSize(R.dimen.duration_view_offset);
        triangleSide = getResources().getDimensionPixelSize(R.dimen.edit_triangle_side_length);
        // The sample string fixes the box width as its text width plus padding on both sides, e.g.
        // 80 + 2 * 10 = 100 and halfWidth 50.
        width = textPaint.measureText(str) + padding * 2;
        halfWidth = width / 2;
        totalWidth += triangleSide;
    }
}
