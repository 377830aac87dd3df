/*
 * Shows a time label in a box that can be moved along the timeline. The constructor reads the box
 * and text style, then sets up fixed bounds and a centred text position. setWindowPosition,
 * setPositionText and setPlayHeadPosition move the box or reformat its text from a millisecond
 * value.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galrera.motiv.R;

import app.editor.DurationMarkerView;
import app.oblanex.FirmwareParser;

public class PlayDurationView extends DurationMarkerView {

    public PlayDurationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int tickHeight = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, FirmwareParser.timeStampAttrs);
            if (a != null) {
                // A missing tick height or corner radius falls back to -1, and a missing text size
                // to 10.
                tickHeight = a.getDimensionPixelSize(2, -1);
                cornerRadius = a.getDimensionPixelSize(1, -1);

                boxColor = a.getColor(0,
                        context.getColor(R.color.color_red));
                labelColor = a.getColor(3,
                        context.getColor(R.color.color_black));
                textSize = a.getDimensionPixelSize(4, 10);
                a.recycle();
            }
        }

        initPaints(boxColor, labelColor);

        textPaint.setTextAlign(Paint.Align.CENTER);

        setViewParameters(durationLabel);

        bounds = new RectF(minSpacing, 0, minSpacing + width, tickHeight);

        // Vertically centres text of height textSize within the tick height.
        textY = (tickHeight - textSize) / 2;
        textX = minSpacing + (bounds.right - bounds.left) / 2;

        setBackground(null);
    }

    public final void setWindowPosition(float x, float ms) {
        currentX = x - minSpacing;
        bounds.left = x;
        bounds.right = x + width;

        textX = x + halfWidth;

        formatDuration(ms / 1000.0);
    }

    public void setPositionText(final int pos) {
        formatDuration((double) pos / 1000);
        invalidate();
    }

    public void setPlayHeadPosition(final long pos) {
        // Rounds through the timeline scale: pos 2505 with timeScale 100 gives scaledPos 250 and
        // ms 2500, so the label matches the box position.
        long scaledPos = pos * timeScale / 1000L;
        int ms = (int) (((float) scaledPos / timeScale) * 1000);
        setPositionText(ms);
        moveBox(offsetForTime(scaledPos), 0);
    }
}
