/*
 * Draws a rounded label box whose height, corner radius, colours and text size come from styled
 * attributes, then moves the box along the timeline to the x of a given time. The constructor sets
 * paints and box geometry; setTimeMillis repositions it.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galrera.motiv.R;

import app.oblanex.FirmwareParser;
import app.editor.DurationMarkerView;

public class TimeStampView extends DurationMarkerView {

    public TimeStampView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int textOffset = 0;

        if (null != attrs) {

            TypedArray attributes = context.obtainStyledAttributes(attrs, FirmwareParser.ATTR_SET);

            if (null != attributes) {
                // Indices follow FirmwareParser.ATTR_SET; missing sizes fall back to -1.
                // textOffset becomes the box height.
                textOffset = attributes.getDimensionPixelSize(2, -1);
                cornerRadius = attributes.getDimensionPixelSize(1, -1);
                boxColor = attributes.getColor(0, context.getColor(R.color.color_blue));
                labelColor = attributes.getColor(3, context.getColor(R.color.color_black));
                textSize = attributes.getDimensionPixelSize(4, 10);
                attributes.recycle();
            }
        }

        // Init paints
        initPaints(boxColor, labelColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        setViewParameters(durationLabel);

        bounds = new RectF(minSpacing, 0, minSpacing + width, textOffset);

        // Centres text vertically: height 40 with text size 10 gives y 15.
        textY = (textOffset - textSize) / 2;
        textX = (bounds.right - bounds.left) / 2 + minSpacing;
        setBackground(null);
    }

    public void setTimeMillis(long millis) {
        // Scales ms by timeScale per second before the base class maps it to pixels; long
        // arithmetic truncates.
        float playStampX = offsetForTime(millis * timeScale / 1000);
        moveBox(playStampX, 0);
    }
}
