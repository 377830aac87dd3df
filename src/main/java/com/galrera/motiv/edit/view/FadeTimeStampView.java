/*
 * Draws a rounded box holding a centered duration label, with a triangle marker at the box's top.
 * The box's left edge comes from setXPosition, and its top and bottom are fixed fractions of the
 * view height. The constructor reads corner radius, colors and text size from styled attributes,
 * falling back to defaults. onSizeChanged and setXPosition both go through layoutBox, so the box
 * follows either change.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galrera.motiv.R;

import app.oblanex.FirmwareParser;

import app.editor.DurationMarkerView;

public class FadeTimeStampView extends DurationMarkerView {
    /**
     * Last height from onSizeChanged, used by layoutBox; it is zero until the first layout.
     */
    public int viewHeight;
    /**
     * Left edge of the box, set once the timeline is known.
     */
    public float xPosition;

    public FadeTimeStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, FirmwareParser.timeStampAttrs);
            if (array != null) {
                // Index 1 is the corner radius, -1 when unset; index 4 is the text size, 10 when
                // unset.
                cornerRadius = array.getDimensionPixelSize(1, -1);
                // The box and label colors come from attributes 0 and 3.
                boxColor = array.getColor(0,
                        context.getColor(R.color.color_edit_fade_in_fade_out));
                labelColor = array.getColor(3,
                        context.getColor(R.color.color_black));
                textSize = array.getDimensionPixelSize(4, 10);
                array.recycle();
            }
        }
        // When attrs is null, the paints take whatever values the color fields already hold.
        initPaints(boxColor, labelColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setViewParameters(durationLabel);
        bounds = new RectF();
        setBackground(null);
    }

    @Override
    public void drawBox(Canvas canvas) {
        float first = bounds.left;
        float second = bounds.right;
        float third = bounds.top;
        float fourth = bounds.bottom;

        // Swaps top and bottom so the rounded rect is always drawn with top not below bottom.
        if ((bounds.top > bounds.bottom)) {
            fourth = third;
            third = bounds.bottom;
        }
        canvas.drawRoundRect(first, third, second, fourth, cornerRadius,
                cornerRadius, fillPaint);
    }

    @Override
    public void drawText(Canvas canvas) {
        // Subtracting the negative ascent puts the text's top near 35.5 percent of the height; for
        // example height 100 and ascent -8 give a baseline of 43.5.
        canvas.drawText(durationLabel, textX,
                (canvas.getHeight() * 0.355f) - textPaint.getFontMetricsInt().ascent,
                textPaint);
    }

    @Override
    public void drawMarker(Canvas canvas) {
        drawTriangle(canvas, labelWidth / 2, bounds.top);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;

        layoutBox();
    }

    /**
     * The box spans 33 to 45 percent of the height, for example 33 to 45 when the height is 100.
     * The text is centered across the box width.
     */
    private void layoutBox() {
        bounds.set(xPosition, viewHeight * 0.33f, xPosition + width, viewHeight * 0.45f);
        // For example xPosition 20 and width 60 give textX 50.
        textX = xPosition + (bounds.right - bounds.left) / 2;
    }

    public void setXPosition(float xPosition) {
        // Before the first size change viewHeight is zero, so the box has no height until
        // onSizeChanged runs.
        this.xPosition = xPosition;
        layoutBox();
        invalidate();
    }
}
