/*
 * Draws a scrollable, zoomable waveform of amplitude bars over a row of time labels. Bar values
 * come from a Grid mip-map whose rows are channels and whose columns are zoom levels. setMipMap
 * must run before anything is drawn: it sets sampleCount, timeScale, channelCount and
 * scrollOffset, starts at the last column and derives barSpacing. Touches go to a GestureDetector
 * (double tap seeks, drag scrolls, fling scrolls from a background thread) and a
 * ScaleGestureDetector that zooms one level per pinch step. Scroll, zoom and resize also update
 * the EditUiView reached by casting the listener to EditUiView.WaveformCallback, so the listener
 * must be set first.
 */
package com.galrera.motiv.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.galrera.motiv.R;

import analytics2.AmplitudeConverter;

import app.editor.TimelineView;

import app.table.Grid;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class MarkedWaveform extends TimelineView {

    /**
     * Draws bars above the midline: the top half in mono and channel 0 in stereo. While a bar
     * clips it carries a white-to-red shader.
     */
    public final Paint leftPaint;
    public final Paint rightPaint;
    /**
     * Draws the mirrored lower half of mono bars.
     */
    public final Paint monoPaint;
    public final Paint textPaint;
    public final int minLineSize;
    public final int textMargin;
    /**
     * Shared by every time label; the formatter appends here, so onDraw clears it before each
     * label.
     */
    public final StringBuilder timeBuilder = new StringBuilder();
    public final Formatter timeFormatter = new Formatter(timeBuilder, Locale.US);
    public final String leftLabel;
    public final String rightLabel;
    /**
     * Width and height of "00", measured once in the constructor and used to place labels.
     */
    public final float textWidth;
    public final float textHeight;
    /**
     * Only 1 and 2 get a layout in onDraw; setMipMap sets this from the grid's row count.
     */
    public int channelCount = 1;
    /**
     * Bar values of the first channel at zoomLevel, swapped whenever the level changes.
     */
    public List<Float> samples = new ArrayList<>();
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    /**
     * Loaded only when channelCount is 2; otherwise onDraw reads samples for every channel.
     */
    public List<Float> secondChannel;
    public Grid mipMap;
    /**
     * True from pinch start until 300 ms after it ends, which blocks drag and fling scrolling.
     */
    public boolean scaling;
    public float labelOffset;
    /**
     * Bar pitch in units of scaledMargin; onDraw multiplies it by scaledMargin to get pixels.
     */
    public double barSpacing;
    /**
     * Zero until setMipMap runs, and onDraw skips labels and bars while it stays zero.
     */
    public long sampleCount = 0;
    /**
     * Doubled on each zoom in and halved on each zoom out.
     */
    public int tickStep = 5;
    /**
     * Divisor for barSpacing; zero until setMipMap, so onSizeChanged leaves barSpacing alone
     * before then.
     */
    public float mipMapScale;
    /**
     * The latest fling thread; onDown interrupts it and sleepInterruptibly checks it.
     */
    public Thread scrollThread;
    public float visibleWidth;
    /**
     * Holds whether the bar drawn last was clipping; onDraw recomputes it for every bar.
     */
    public boolean clipping;
    public WaveformListener waveformListener;
    /**
     * Column index into mipMap. zoomIn lowers it toward 0 and zoomOut raises it toward
     * columnCount() - 1, where setMipMap starts.
     */
    public int zoomLevel;
    public int scrollPx;

    public MarkedWaveform(Context context, AttributeSet attrs) {
        super(context, attrs);

        leftPaint = createPaint(context.getColor(R.color.color_white));
        leftPaint.setStrokeWidth(scaledMargin);

        monoPaint = createPaint(context.getColor(R.color.color_wave_mono));
        monoPaint.setStrokeWidth(scaledMargin);

        rightPaint = createPaint(context.getColor(R.color.color_white));
        leftPaint.setStrokeWidth(scaledMargin);

        textPaint = createPaint(context.getColor(R.color.color_text));
        textPaint.setStrokeWidth(scaledMargin);
        int textSize = (int) context.getResources().getDimension(R.dimen.wave_lr_text_size);
        textPaint.setTextSize(textSize);

        minLineSize = (int) getResources().getDimension(R.dimen.wave_line_size_min);
        textMargin = (int) getResources().getDimension(R.dimen.wave_text_loc);

        leftLabel = getResources().getString(R.string.txt_abbreviation_left_label);
        rightLabel = getResources().getString(R.string.txt_abbreviation_right_label);

        Rect bounds = new Rect();
        // Two digits are the widest run in a time label, so this size sets the label offsets.
        textPaint.getTextBounds("00", 0, 2, bounds);
        textWidth = bounds.width();
        textHeight = bounds.height();


        // Lets onDraw run even if the base class turned drawing off.
        setWillNotDraw(false);
        setBackground(null);

        // Left inset reserved for the L/R labels and for the first tick; onDraw's leftMargin uses
        // the same 10 × scaledMargin.
        labelOffset = 10 * scaledMargin;
        barSpacing = 3 * scaledMargin + 1;

        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());
    }

    @Override
    public long timeToUnits(long t) {
        // Long arithmetic that truncates. For example, t 2000 with timeScale 50 gives 100.
        return t * timeScale / 1000;
    }

    @Override
    public float offsetForTime(long t) {
        // Maps t as a fraction of scrollOffset onto 90% of timelineWidth. With scrollOffset 600, t
        // 300 and timelineWidth 2000 this gives 0.5 × 1800 = 900 px. A zero scrollOffset yields
        // Infinity or NaN, since this is float division.
        float scrollWidth = (float) t / scrollOffset;

        return timelineWidth * 0.9f * scrollWidth;
    }

    /**
     * Scrolls the waveform left or right. Prevent the WaveForm from being scrolled out of bounds
     *
     * @param distX
     *         Distance in px to scroll the waveform.
     */
    public void scrollWaveform(float distX) {
        // Nothing scrolls while the whole timeline fits in the view.
        if (timelineWidth > getWidth()) {
            if (distX < 0) {
                // A negative distX scrolls left. If the offset is already within this limit, the
                // request is dropped.
                float scrollLimit = scaledMargin * 10;
                if (computeHorizontalScrollOffset() > scrollLimit) {
                    // prevent the wavefrom from being scrolled too far into silence on the left side
                    float adjustedScroll = (scrollLimit - computeHorizontalScrollOffset());
                    // This clamps an overshoot to -offset, which lands at zero. With limit 30,
                    // offset 100 and distX -200, adjustedScroll is -70 and distX becomes -100.
                    if (adjustedScroll > distX) {
                        distX = adjustedScroll - scrollLimit;
                    }
                } else {
                    distX = 0;
                }
                if (distX != 0) {
                    ((EditUiView.WaveformCallback) waveformListener).onWaveformScrolled(distX);
                    scrollBy((int) distX, 0);
                }
            } else {
                // prevent the waveform from being scrolled too far into silence on the right side
                int scrollLimit = (int) ((timelineWidth - computeHorizontalScrollRange()) * 0.9f);
                if (computeHorizontalScrollOffset() < scrollLimit) {
                    float adjustedScroll = scrollLimit - computeHorizontalScrollOffset();
                    if (adjustedScroll < distX) {
                        distX = adjustedScroll;
                    }
                } else {
                    distX = 0;
                }
                if (distX != 0) {
                    ((EditUiView.WaveformCallback) waveformListener).onWaveformScrolled(distX);
                    scrollBy((int) distX, 0);
                }
            }
            // Runs even when distX was clamped to zero, which keeps the edit view's visible range
            // current.
            updateVisibleRange();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (channelCount == 2) {
            // draw L/R text
            float sideMargin = labelOffset;
            // This is integer division before the float conversion. Each channel gets an equal
            // share of the area above the labels.
            float channelHeight = (getHeight() - textMargin) / channelCount;
            float y = (channelHeight + textHeight) / 2;
            float x = (sideMargin - textWidth / 2) / 2;
            canvas.drawText(leftLabel, x, y, textPaint);
            canvas.drawText(rightLabel, x, y + channelHeight, textPaint);
        }

        if (sampleCount != 0) {
            // pick the smallest label interval whose labels are at least 240px apart
            int labelFreq = 0;
            do {
                labelFreq++;
            }
            while (offsetForTime(timeScale * labelFreq) < 240);

            // The label clock in seconds starts at zero and grows by labelFreq per tick, while x
            // grows by timeScale × labelFreq.
            double time = Math.ceil((float) 0 / 1000);

            int height = canvas.getHeight();
            int timeDiff = timeScale * labelFreq;

            for (int i = 0; i <= scrollOffset; i += timeDiff) {
                float x = offsetForTime(i);

                // Splits seconds into h, m and s. For example, 3725 becomes 1, 2 and 5, which
                // prints as "01:02:05", while anything under an hour prints as "mm:ss".
                long s = (long) time;
                long h = s / 3600;
                s %= 3600;
                long m = s / 60;
                s %= 60;
                timeBuilder.delete(0, timeBuilder.length());
                if ((long) time >= 3600) {
                    timeFormatter.format("%02d:%02d:%02d", h, m, s);
                } else {
                    timeFormatter.format("%02d:%02d", m, s);
                }
                String text = timeBuilder.toString();
                // Each label starts textWidth left of its tick, which sits labelOffset in from the
                // timeline origin.
                canvas.drawText(text, x + labelOffset - textWidth, height - textMargin, textPaint);

                // A short tick, minLineSize tall, rises from the bottom edge.
                canvas.drawLine(x + labelOffset, height - minLineSize, x + labelOffset, height, textPaint);

                time += labelFreq;
            }

            float leftMargin = 10 * scaledMargin;

            // The right edge of the visible area in content coordinates, which ends the bar loop.
            float width = getWidth() + getScrollX();
            float lengthMax;
            float lengthModulated;
            int sampleIndex;

            ArrayList<Float> flagPositions = new ArrayList<>();

            // Pixels per bar. Because barSpacing is width × 0.9 / scaledMargin / mipMapScale, this
            // is roughly 90% of the width divided by mipMapScale.
            double wavelength = barSpacing * scaledMargin;
            float height1 = getHeight() - textMargin;
            float midline = height1 / 2;

            for (int channelIndex = 0; channelIndex < channelCount; channelIndex++) {
                // calculate starting sampleIndex index given current scroll offset
                sampleIndex = (int) ((getScrollX() - leftMargin) / wavelength);
                if (sampleIndex < 0) {
                    sampleIndex = 0;
                }
                float x = (float) (sampleIndex * wavelength) + leftMargin;

                // Both channels stop at samples.size(), even when reading secondChannel.
                while (x < width && sampleIndex < this.samples.size()) {
                    float sample;
                    if (secondChannel != null) {
                        sample = channelIndex == 0 ? samples.get(sampleIndex) : secondChannel.get(sampleIndex);
                    } else {
                        sample = samples.get(sampleIndex);
                    }

                    // The sample is converted to meter scale and then to a fraction of full
                    // height. Bars take 80% of the height, are halved around the midline and are
                    // never shorter than 1 px.
                    lengthModulated = (float) AmplitudeConverter.toFraction(AmplitudeConverter.toMeterScale(sample));
                    lengthMax = lengthModulated * height1;
                    lengthMax *= 0.8f;
                    lengthMax /= 2;
                    if (lengthMax < 1) {
                        lengthMax = 1;
                    }

                    // Gradient bands are taken from the canvas height. With 400 px above the
                    // labels, the midline is 200, halfRange 160 and clipBand 54.4, so the upper
                    // gradient runs from 94.4 up to 40 and the mono one from 284.48 down to 328.
                    float clipHeight = canvas.getHeight() - textMargin;
                    float midlineClip = clipHeight / 2;
                    float halfRange = (clipHeight * 0.8f) / 2;
                    float clipBand = 0.34f * halfRange;
                    float gradientBottomMonoY = halfRange * 0.8f + midlineClip;
                    float gradientTopMonoY = gradientBottomMonoY - clipBand * 0.8f;
                    float gradientBottomY = midlineClip - halfRange;
                    float gradientTopY = gradientBottomY + clipBand;
                    // A bar counts as clipping once its fraction reaches 0.875.
                    clipping = lengthModulated >= 0.875f;

                    if ((clipping)) {
                        // CLAMP keeps the bar white below gradientTopY and red above
                        // gradientBottomY.
                        leftPaint.setShader(new LinearGradient(0, gradientTopY, 0, gradientBottomY, Color.WHITE, Color.RED,
                            Shader.TileMode.CLAMP));
                        if (channelCount == 2 && channelIndex == 1) {
                            float rightEdgeY = midlineClip + halfRange;
                            rightPaint.setShader(new LinearGradient(0, rightEdgeY - clipBand, 0, rightEdgeY, Color.WHITE, Color.RED,
                                Shader.TileMode.CLAMP));
                        } else {
                            monoPaint.setShader(new LinearGradient(0, gradientTopMonoY, 0, gradientBottomMonoY, getContext().getColor(R.color
                                .color_wave_mono), Color.RED, Shader.TileMode.CLAMP));
                        }
                    }
                    // One pixel short of the next bar's x, which leaves a visible gap between
                    // bars.
                    float xEnd = (float) barSpacing * scaledMargin + x - 1;
                    // Mono bars are mirrored: the full length rises from the midline, and 80% of
                    // it hangs one pixel below.
                    if (channelCount == 1) {
                        float topStart = midline - lengthMax;
                        float topEnd = midline;
                        float bottomStart = midline + 1;
                        float bottomEnd = midline + (lengthMax * 0.8f);
                        canvas.drawRect(x, topStart, xEnd, topEnd, leftPaint);
                        canvas.drawRect(x, bottomStart, xEnd, bottomEnd, monoPaint);
                    } else {
                        // Stereo shares one midline. Channel 0 rises above it and channel 1 hangs
                        // below it.
                        if (channelIndex == 0) {
                            float topStart = midline - lengthMax;
                            float topEnd = midline;
                            canvas.drawRect(x, topStart, xEnd, topEnd, leftPaint);
                        } else if (channelIndex == 1) {
                            float bottomStart = midline + 1;
                            float bottomEnd = midline + lengthMax + 1;
                            canvas.drawRect(x, bottomStart, xEnd, bottomEnd, rightPaint);
                        }
                    }

                    // Shaders are cleared after every bar so the next non-clipping bar draws in
                    // plain colour.
                    leftPaint.setShader(null);
                    monoPaint.setShader(null);
                    rightPaint.setShader(null);
                    sampleIndex++;
                    x = (float) (sampleIndex * wavelength) + leftMargin;
                    if (clipping) {
                        // x has already advanced, so this is the centre of the bar just drawn: old
                        // x plus wavelength / 2.
                        flagPositions.add(x - (float) wavelength / 2);
                    }
                }
            }

            // Positions from both channels are collected. The first marker's list is replaced only
            // when at least one bar clipped during this draw.
            if (!flagPositions.isEmpty()) {
                EditUiView.WaveformCallback callback = (EditUiView.WaveformCallback) waveformListener;
                List<MarkerView> markerList = callback.editUiView.markerViews;
                // the first marker draws the clip flags
                if (markerList != null && markerList.size() > 0) {
                    MarkerView marker = markerList.get(0);
                    marker.flagPositions = flagPositions;
                    marker.flagsDirty = true;
                    marker.invalidate();
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // get current timeline position so we can maintain it during the resize
        float timeline = unitsToMs(fractionToOffset(getScrollX()));

        // 90% of the width shows the timeline; the same factor appears in offsetForTime and
        // barSpacing.
        visibleWidth = 0.9f * w;
        timelineWidth = (int) (w * zoomFactor);
        scrollPx = (int) ((visibleWidth / scaledMargin) * zoomFactor);

        if (mipMapScale != 0) {
            // Keeps about mipMapScale bars across 90% of the new width. With w 1000, scaledMargin
            // 3 and mipMapScale 300, barSpacing is about 1.0, which is a 3 px pitch.
            barSpacing = w * (double) 0.9f / scaledMargin / mipMapScale;
        }

        // The saved time is turned back into a pixel offset on the resized timeline. Scroll is
        // then reset to zero and moved there, so the offset is absolute.
        float newOffset = offsetForTime((long) ((float) timeToUnits((long) timeline)));
        scrollBy(-computeHorizontalScrollOffset(), 0);
        scrollBy((int) newOffset, 0);

        // update all of the positions on screen after the resize
        EditUiView view = ((EditUiView.WaveformCallback) waveformListener).editUiView;
        view.hideContextMenu();
        // Each overlay gets the same absolute offset so it stays lined up with the waveform.
        for (MarkerView marker : view.markerViews) {
            marker.setScrollDistAfterOrientationChange((int) newOffset);
        }

        view.playHead.setScrollDistAfterOrientationChange((int) newOffset);
        view.playDuration.setScrollDistAfterOrientationChange((int) newOffset);
        view.selectedArea.setScrollDistAfterOrientationChange((int) newOffset);
        view.fadeInOut.setScrollDistAfterOrientationChange((int) newOffset);
        view.fadeTimeStamp.setScrollDistAfterOrientationChange((int) newOffset);
        view.timeStamp.setScrollDistAfterOrientationChange((int) newOffset);
    }

    /**
     * Route through to the gesture detectors.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees each event first, so a pinch sets scaling before the drag and
        // fling handlers check it. Returning true keeps the rest of the gesture coming.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        return true;
    }

    /**
     * Update current view visible time range
     */
    public final void updateVisibleRange() {
        // calculate the current points on screen at scrollX and scrollX + width
        float leftX = getScrollX() - labelOffset;
        long leftTime = (long) unitsToMs(fractionToOffset(leftX));
        float rightTime = (long) unitsToMs(fractionToOffset(leftX + getWidth()));
        EditUiView.WaveformCallback callback = (EditUiView.WaveformCallback) waveformListener;
        // The left edge's time becomes the seek position, and the right edge's time is stored as
        // lastDuration.
        callback.editUiView.lastSeekPosition = leftTime;
        callback.editUiView.lastDuration = (long) rightTime;
    }

    /**
     * Zooms the waveform in if possible.
     *
     * @param rawCenterOffset
     *         The center of the area to zoom in on.
     */
    public static void zoomIn(MarkedWaveform waveform, float rawCenterOffset) {
        // Only possible with a mip-map loaded and a finer column left; otherwise nothing changes.
        if (waveform.mipMap != null && waveform.zoomLevel > 0) {
            // The finer sample lists are swapped in before the widths double, so the next draw
            // matches the new scale.
            waveform.setZoomLevel(waveform.zoomLevel - 1);

            // Timeline width, zoom factor and scrollPx all double together, and each overlay gets
            // the same 2.0 step and the new zoomFactor.
            waveform.zoomFactor *= 2.0f;
            waveform.scrollPx *= 2.0f;
            waveform.timelineWidth *= 2.0f;
            EditUiView view = ((EditUiView.WaveformCallback) waveform.waveformListener).editUiView;
            view.hideContextMenu();
            view.markerScaleX = 2.0f;
            view.markerScaleY = waveform.zoomFactor;
            view.playHead.zoomIn(2.0F, waveform.zoomFactor);
            for (MarkerView marker : view.markerViews) {
                marker.zoomIn(2.0F, waveform.zoomFactor);
            }
            view.playDuration.zoomIn(2.0F, waveform.zoomFactor);
            view.selectedArea.zoomIn(2.0F, waveform.zoomFactor);
            view.fadeInOut.zoomIn(2.0F, waveform.zoomFactor);
            view.fadeTimeStamp.zoomIn(2.0F, waveform.zoomFactor);
            view.timeStamp.zoomIn(2.0F, waveform.zoomFactor);
            waveform.tickStep *= 2;

            // rawCenterOffset is used as a relative scroll distance, which scrollWaveform then
            // clamps.
            waveform.scrollWaveform(rawCenterOffset);
        }
    }

    /**
     * Zooms the waveform out if possible.
     *
     * @param rawCenterOffset
     *         The center of the area to zoom out from
     */
    public static void zoomOut(MarkedWaveform waveform, float rawCenterOffset) {
        // Stops at the last column, which is the coarsest level and the one setMipMap starts at.
        if (waveform.mipMap != null && waveform.zoomLevel < waveform.mipMap.columnCount() - 1) {
            waveform.setZoomLevel(waveform.zoomLevel + 1);

            waveform.zoomFactor /= 2.0f;
            // Compound division on an int truncates: a scrollPx of 5 becomes 2.
            waveform.scrollPx /= 2.0f;
            waveform.timelineWidth /= 2.0f;
            EditUiView view = ((EditUiView.WaveformCallback) waveform.waveformListener).editUiView;
            view.hideContextMenu();
            view.markerScaleX = 2.0f;
            view.markerScaleY = waveform.zoomFactor;
            view.playHead.zoomOut(2.0F, waveform.zoomFactor);
            for (MarkerView marker : view.markerViews) {
                marker.zoomOut(2.0F, waveform.zoomFactor);
            }
            view.playDuration.zoomOut(2.0F, waveform.zoomFactor);
            view.fadeInOut.zoomOut(2.0F, waveform.zoomFactor);
            view.selectedArea.zoomOut(2.0F, waveform.zoomFactor);
            view.fadeTimeStamp.zoomOut(2.0F, waveform.zoomFactor);
            view.timeStamp.zoomOut(2.0F, waveform.zoomFactor);
            waveform.tickStep /= 2;

            // Scroll is reset to zero first, so rawCenterOffset acts as an absolute position in
            // the halved timeline.
            waveform.scrollBy(-waveform.computeHorizontalScrollOffset(), 0);
            waveform.scrollWaveform(rawCenterOffset);
        }
    }

    /**
     * Sleeps only while a scroll thread exists and is not interrupted. If the sleep is
     * interrupted, the interrupt status that Java clears before throwing is set again, so the
     * fling loop sees it.
     */
    public static void sleepInterruptibly(MarkedWaveform waveform, long millis) {
        try {
            // This checks the scrollThread field, which each fling replaces, rather than the
            // calling thread.
            if (waveform.scrollThread != null && !waveform.scrollThread.isInterrupted()) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * mipMap must be non-null. The second channel is reloaded only in stereo.
     */
    private void setZoomLevel(int level) {
        samples = mipMap.valuesAt(0, level);
        if (channelCount == 2) {
            secondChannel = mipMap.valuesAt(1, level);
        }
        zoomLevel = level;
    }

    public void setMipMap(Grid mipMap) {
        this.mipMap = mipMap;
        // Grid height counts samples and width is the time scale. With both set, scrollOffset is
        // their product divided by 1000, the same divisor timeToUnits uses.
        sampleCount = mipMap.height;
        timeScale = mipMap.width;
        channelCount = mipMap.rowCount();
        scrollOffset = (int) (sampleCount * timeScale / 1000);

        // Starts at the last column, which zoomOut treats as its limit.
        zoomLevel = mipMap.columnCount() - 1;
        // cache the first channel samples
        samples = mipMap.valuesAt(0, zoomLevel);

        if (channelCount == 2) {
            secondChannel = mipMap.valuesAt(1, zoomLevel);
        }

        // samples must be loaded first, because a zero scale falls back to its size.
        mipMapScale = mipMap.scale != 0 ? mipMap.scale : samples.size();
        // This depends on the current width. If the width is zero before layout, onSizeChanged
        // recomputes it. With width 1080, scaledMargin 3 and scale 324, bars sit about 3 px apart
        // across 972 px.
        barSpacing = (getWidth() * (double) 0.9f) / scaledMargin / mipMapScale;

        invalidate();
    }

    public void setWaveformListener(WaveformListener waveformListener) {
        this.waveformListener = waveformListener;
    }

    /**
     * Holds no methods; every use casts it to EditUiView.WaveformCallback.
     */
    public interface WaveformListener {

    }

    /**
     * Handles double taps, drags and flings.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        public Runnable flingRunnable = new Runnable() {
            @Override
            public void run() {
                // The fling distance covers 240 ms at the fling velocity. For example, 2000 px/s
                // gives 480 px.
                float numPx = (int) (Math.abs(flingVelocity) * 240 / 1000);

                // Fibonacci steps, applied from largest to smallest so the fling slows down
                ArrayList<Integer> vals = new ArrayList<>();
                int next = 1;
                for (int i = 0; numPx > i; ) {
                    // For 480 the list is 0, 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233 and
                    // 377, ending at the largest Fibonacci number below numPx.
                    vals.add(i);
                    int sum = i + next;
                    i = next;
                    next = sum;
                }

                // Steps are 40 ms apart, each scrolled on the UI thread, and stop once this thread
                // is interrupted. A positive velocity scrolls with a negative distance.
                for (int x = vals.size() - 1; x >= 0 && !Thread.currentThread().isInterrupted(); x--) {
                    final float step = flingVelocity < 0 ? vals.get(x) : -vals.get(x);
                    // Each step is posted so that scrolling touches the view only on the UI
                    // thread, while this thread just paces the steps.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            scrollWaveform(step);
                        }
                    });
                    sleepInterruptibly(MarkedWaveform.this, 40);
                }
            }
        };

        /**
         * Written by onFling before the thread starts and read by flingRunnable.
         */
        public float flingVelocity;

        public GestureHandler() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            WaveformListener l = waveformListener;
            // Turns the tap into a timeline x: content coordinates minus the label inset.
            float xLoc = (ev.getX() + getScrollX() - labelOffset);
            EditUiView.WaveformCallback callback = (EditUiView.WaveformCallback) l;
            callback.editUiView.playHead.setDoubleTapPosition(xLoc);
            // get the time at the tapped position
            int currentTime = (int) callback.editUiView.playHead.getTimeInMs();

            // Seeks the player to the time the playhead reports after moving to the tap.
            callback.editUiView.bridge.player.seekTo(currentTime);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling. The step loop checks the interrupt flag, and
            // sleepInterruptibly then skips its sleep.
            if (scrollThread != null)
                scrollThread.interrupt();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distX, float distY) {
            if (!scaling) {
                scrollWaveform(distX);
            }
            // Runs even during a pinch, so the visible range follows zoom changes.
            updateVisibleRange();
            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!scaling) {
                flingVelocity = velocityX;
                // Each fling gets a new thread; stopping the previous one is left to onDown.
                scrollThread = new Thread(flingRunnable);
                scrollThread.start();
            }
            return true;
        }
    }

    public class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Horizontal finger span at the last zoom step; each further step needs 40 px more change
         * from here.
         */
        public float lastSpan;

        public ScaleHandler() {
        }

        /**
         * Get center position of the visible area
         */
        public final float getCenterPosition() {
            float leftX = getScrollX();
            float rightX = leftX + visibleWidth;
            // get the scroll center
            float origFraction = (fractionToOffset(leftX) + (fractionToOffset(rightX))) / 2;
            long scrollCenter = (long) origFraction;
            // now convert back to pixels, this will be the new center
            return offsetForTime(scrollCenter);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Blocks drag and fling scrolling for the whole pinch.
            scaling = true;
            lastSpan = Math.abs(detector.getCurrentSpanX());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Scrolls and flings stay off for 300 ms after the pinch, without blocking the UI
            // thread.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaling = false;
                }
            }, 300);
        }

        /**
         * Zooms out/in of the waveform once the span between touches changes by more than 40px.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanChanged = Math.abs(detector.getCurrentSpanX());
            if (spanChanged - lastSpan > 40) {
                // Spreading the fingers zooms in. lastSpan moves even at the finest level, so
                // another full 40 px is needed for the next step.
                if (zoomLevel > 0) {
                    zoomIn(MarkedWaveform.this, getCenterPosition());
                }
                lastSpan = spanChanged;
            } else if (spanChanged - lastSpan < -40) {
                if (mipMap != null && zoomLevel < mipMap.columnCount() - 1) {
                    float center = getCenterPosition();

                    // The timeline is halved, so the old centre pixel sits at half its value in
                    // the new coordinates.
                    zoomOut(MarkedWaveform.this, center / 2);
                }
                lastSpan = spanChanged;
            }
            return true;
        }
    }
}
