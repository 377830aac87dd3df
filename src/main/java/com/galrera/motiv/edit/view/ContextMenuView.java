/*
 * Draws a small labelled box with a downward triangle pointer above the timeline, and performs one
 * edit when tapped. The type field picks the action: 0 deletes marker markerNum, 1 moves the
 * selection start to its minimum, 2 moves the selection end to its maximum, and any other value
 * only hides the menu. initMarkerPosition must run before updatePosition, because it captures the
 * layout params and the travel limits that updatePosition reads. setText resizes the box to fit
 * its label.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.oblanex.FirmwareParser;
import com.galrera.motiv.R;
import app.editor.DurationMarkerView;
import app.editor.MarkerDispatcher;

public class ContextMenuView extends DurationMarkerView implements View.OnClickListener {

    public interface ContextMenuListener {
    }

    public RelativeLayout.LayoutParams lp;
    public ContextMenuListener contextMenuListener;
    public int markerNum;
    public boolean initialized;
    public int parentWidth;
    public float maxLeft2;
    public float maxRight;

    /**
     * Default label; setText replaces it and recomputes the box width.
     */
    public String text = "Delete";
    /**
     * Selects the onClick action: 0, 1 or 2, anything else only hides the menu.
     */
    public int type = 0;
    public int width2;
    public int height;
    /**
     * The track length in timeline units, set once by initMarkerPosition.
     */
    public int playDuration;

    public ContextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays -1 when no attributes are supplied, and that value then sets the box and measured
        // heights.
        int markerHeight = -1;

        // The box and label colour defaults are passed to initPaints.
        boxColor = context.getColor(R.color.color_black);
        textSize = this.getResources().getDimensionPixelSize(R.dimen.text_paint_stroke_size);
        labelColor = context.getColor(R.color.color_white);

        // Load attributes
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    FirmwareParser.timeStampAttrs);

            if (a != null) {
                // Indices follow FirmwareParser.timeStampAttrs. Text size falls back to 10 px.
                markerHeight = a.getDimensionPixelSize(2, -1);
                cornerRadius = a.getDimensionPixelSize(1, -1);
                boxColor = a.getColor(0, context.getColor(R.color.color_black));
                labelColor = a.getColor(3, context.getColor(R.color.color_white));
                textSize = a.getDimensionPixelSize(4, 10);
                a.recycle();
            }
        }

        initPaints(boxColor, labelColor);

        // bounds and width2 below are taken from the inherited width as it stands after this call.
        setViewParameters(text);

        bounds = new RectF(0, 0, width, markerHeight);

        width2 = (int) width;

        // The measured height adds triangleSide so the pointer drawn under the box fits inside the
        // view.
        height = markerHeight + triangleSide;
        // Centres the text vertically in the box: a marker height of 40 and a text size of 20 give
        // a top of 10.
        textY = (markerHeight - textSize) / 2;
        textX = padding;

        setBackground(null);
    }

    @Override
    public void drawText(Canvas canvas) {
        // textY is the top of the text; the font ascent is negative, so subtracting it moves the
        // baseline down and the glyph tops land at textY.
        canvas.drawText(text, textX, textY - textPaint.getFontMetricsInt().ascent, textPaint);
    }

    @Override
    public void drawMarker(Canvas canvas) {
        // Draws a triangle from centerX minus triangleSide to centerX plus triangleSide along
        // yTop, with its apex triangleSide lower. Example: centerX 30, triangleSide 8 and box
        // height 40 give points (22,35), (38,35) and (30,43).
        float xLeft = centerX - triangleSide;
        float yTop = bounds.height() - 5;
        int actualOffset = triangleSide;

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(xLeft, yTop);
        path.lineTo(xLeft + 2 * actualOffset, yTop);
        path.lineTo(centerX, yTop + actualOffset);
        path.close();

        canvas.drawPath(path, markerPaint);
    }

    @Override
    public void onClick(View view) {

        switch (type) {
            case 0: {
                EditUiView.ContextMenuHandler handler =
                        (EditUiView.ContextMenuHandler) contextMenuListener;
                ((MarkerDispatcher) handler.editUiView.markerModel).onMarkerDeleted(markerNum);
                handler.editUiView.hideContextMenu();
                break;
            }
            case 1: {
                // Move the selection start to its minimum, keeping the fade-in length
                EditUiView.ContextMenuHandler handler =
                        (EditUiView.ContextMenuHandler) contextMenuListener;
                SelectedAreaView selectedArea = handler.editUiView.selectedArea;
                // The fade-in keeps its length: with leftX 120 and minBound 100 the length is 20,
                // so a start of 50 moves minBound to 50 and leftX to 70. The left time becomes 0.
                float start = selectedArea.scaledMargin * 10.0F;
                selectedArea.mLeftX = start;
                selectedArea.mLeftTime = 0.0F;
                FadeInOutView fadeInOut =
                        ((EditUiView.SelectionHandler) selectedArea.mListener).editUiView.fadeInOut;
                float fadeInLength = fadeInOut.leftX - fadeInOut.minBound;
                fadeInOut.minBound = start;
                fadeInOut.leftX = start + fadeInLength;
                fadeInOut.leftTimeStamp = fadeInOut.getLeftTimeStamp();
                fadeInOut.invalidate();
                selectedArea.invalidate();
                handler.editUiView.hideContextMenu();
                break;
            }
            case 2: {
                // Move the selection end to its maximum, keeping the fade-out length
                EditUiView.ContextMenuHandler handler =
                        (EditUiView.ContextMenuHandler) contextMenuListener;
                SelectedAreaView selectedArea = handler.editUiView.selectedArea;
                // Example: timelineWidth 1000 and minSpacing 50 give 950.
                float end = selectedArea.timelineWidth * 0.9F + selectedArea.minSpacing;
                selectedArea.mRightX = end;
                selectedArea.mRightTime = selectedArea.duration;
                FadeInOutView fadeInOut =
                        ((EditUiView.SelectionHandler) selectedArea.mListener).editUiView.fadeInOut;
                // The fade-out keeps its length: with maxBound 950 and rightX 900 the length is
                // 50, so an end of 950 leaves rightX at 900. The right time becomes the full
                // duration.
                float fadeOutLength = fadeInOut.maxBound - fadeInOut.rightX;
                fadeInOut.maxBound = end;
                fadeInOut.rightX = end - fadeOutLength;
                fadeInOut.rightTimeStamp = fadeInOut.getRightTimeStamp();
                fadeInOut.invalidate();
                selectedArea.invalidate();
                handler.editUiView.hideContextMenu();
                break;
            }
            default:
                break;

        }

        // Hides the menu after every tap, including types with no action.
        this.setVisibility(GONE);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs; the size comes from the label width and the box
        // height plus the pointer.
        setMeasuredDimension(width2, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Recomputes maxRight and maxLeft2 with the current width, using the same formula as
        // initMarkerPosition.
        float samples = playDuration;
        maxRight = parentWidth * (samples / samples);
        maxLeft2 = maxRight - width;
    }

    /**
     * Only the first call stores the limits and layout params; later calls only reattach the click
     * listener.
     */
    public void initMarkerPosition(long duration, int audioRate, int fullWidth) {
        if (!initialized) {
            // determine calculation factors
            parentWidth = fullWidth;
            // Computed in long before the cast: 2000 and 44100 give 88,200,000 / 1000 = 88200.
            playDuration = (int) (duration * audioRate / 1000);

            // establish the maximum allowed distance the menu can travel
            // relative to the play duration and the waveform display width
            float samples = playDuration;
            maxRight = parentWidth * (samples / samples);
            // maxLeft2 is the furthest left edge that still keeps the full box width inside
            // maxRight.
            maxLeft2 = maxRight - width;
            initialized = true;
            // Captured once; updatePosition writes margins into it, so the parent must supply
            // RelativeLayout.LayoutParams.
            lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
        }
        this.setOnClickListener(this);
    }

    public void setContextMenuListener(ContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    public void setMarkerNum(int markerNum) {
        this.markerNum = markerNum;
    }

    public void setText(String text) {
        this.text = text;
        float textWidth = textPaint.measureText(text);
        // The box is the text width plus padding on both sides: text 60 and padding 8 give width
        // 76 and halfWidth 38.
        float menuWidth = textWidth + 2 * padding;
        width = menuWidth;
        bounds.right = menuWidth;
        width2 = (int) menuWidth;
        halfWidth = menuWidth / 2;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Places the box so its pointer sits at requestedPosition plus minSpacing, keeping the box
     * inside the parent. Positions at or beyond maxRight leave the placement unchanged. Both
     * margin start and leftMargin are written so the position holds in either layout direction.
     */
    public void updatePosition(float requestedPosition) {
        float desiredOffset = requestedPosition + minSpacing;
        float startPosition = 0;

        // Example with halfWidth 38 and minSpacing 10: a request of 100 gives a target of 110, so
        // the box starts at 72 with the pointer centred; a request of 20 gives 30, which is not
        // past halfWidth, so the box stays at 0 with the pointer at 30.
        if (requestedPosition - halfWidth <= maxLeft2) {
            // halfway vs desired offset
            if (desiredOffset > halfWidth) {
                // center the pointer
                startPosition = desiredOffset - halfWidth;
                centerX = halfWidth;
            } else {
                // leave it against the start
                startPosition = 0;
                centerX = desiredOffset;
            }

            lp.setMarginStart((int) startPosition);
            lp.leftMargin = (int) startPosition;
            invalidate();
        } else if (requestedPosition < maxRight) {
            // almost at the end vs center
            // check for the case never reaching center
            if (requestedPosition + width > parentWidth) {
                startPosition = (int) (parentWidth - width);
                centerX = desiredOffset - startPosition;
            } else {
                // we're probably center-ish
                startPosition = requestedPosition;
                centerX = halfWidth;
            }
            lp.setMarginStart((int) startPosition);
            lp.leftMargin = (int) startPosition;
            invalidate();
        }
    }
}
