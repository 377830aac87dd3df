/*
 * Draws a scrolling level meter as bars, one strokeWidth-wide column per frame of the interleaved
 * samples list. In mono the bars are mirrored about a midline; in stereo the two channels form an
 * upper and a lower half. Callers append samples and raise peaks through updatePeak, which
 * rewrites the newest frames under the same lock that onDraw holds while reading them. onDraw
 * merges equal neighbouring values into single rectangles and tints tall bars toward red through
 * setBarGradients. It then places diamond markers at their timestamps and drops markers that have
 * scrolled past the left edge.
 */
package com.galrera.motiv.recording.waveform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.galrera.motiv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.oblanex.FirmwareParser;

import app.table.Record;

public class WaveformView extends View {

    /**
     * Columns that fit the view, set in onSizeChanged; while it is still 0, onDraw computes a
     * column count of -1 and draws no bars.
     */
    public int columnCount;
    public final Paint topPaint;
    public final Paint bottomPaint;
    public final Paint textPaint;
    public final float strokeWidth;
    /**
     * Held peak for each channel index, raised and cleared by updatePeak.
     */
    public final float[] peaks;
    public final int minScreenSize;
    public final int maxSampleCount;
    public final String leftLabel;
    public final String rightLabel;
    public final String midLabel;
    public final String sideLabel;
    public final float labelHeight;
    public final float labelWidth;
    public final int textOffset;
    private static final int CHANNELS_PER_SAMPLE = 2;
    private static final int COLUMN_SPACING = 60;
    /**
     * sampleCount value at or above which updatePeak clears the held peak after applying it.
     */
    private static final float MARKER_THRESHOLD = 2f;
    /**
     * Frames are interleaved: channel c of frame f sits at index mode * f + c, so the list size
     * divided by mode gives the frame count.
     */
    public final List<Float> samples;
    public MarkerStyle markerStyle;
    public Context context;
    /**
     * Playback position in seconds, compared in onDraw against marker timestamps in milliseconds.
     */
    public double playbackTime = 0;
    public boolean midSideRaw;
    /**
     * Channels per frame: 1 for mono, 2 for stereo; onDraw and updatePeak use it as the interleave
     * stride.
     */
    public int mode;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        peaks = new float[8];
        // For example, a density of 2 gives 3-pixel columns.
        strokeWidth = context.getResources().getDisplayMetrics().density * 1.5f;
        // MarkerStyle reads the outer strokeWidth, so it has to be built after strokeWidth is
        // assigned.
        markerStyle = new MarkerStyle(context, attrs);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        minScreenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int orientationIndependentMaxSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // For example, a larger display side of 1920 with 3-pixel columns gives 1920 * 0.8 / 3 =
        // 512.
        maxSampleCount = (int) (Math.max(minScreenSize, orientationIndependentMaxSize) * 0.8f / strokeWidth);
        samples = new FloatSampleList();

        mode = CHANNELS_PER_SAMPLE - 1;

        topPaint = new Paint();
        topPaint.setColor(context.getColor(R.color.color_white));
        topPaint.setStrokeWidth(strokeWidth);
        bottomPaint = new Paint();
        bottomPaint.setColor(context.getColor(R.color.color_wave_mono));
        bottomPaint.setStrokeWidth(strokeWidth);
        textPaint = new Paint();
        textPaint.setColor(context.getColor(R.color.color_text));
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize((int) context.getResources().getDimension(R.dimen.wave_lr_text_size));

        textOffset = (int) getResources().getDimension(R.dimen.wave_text_loc);

        leftLabel = getResources().getString(R.string.txt_abbreviation_left_label);
        rightLabel = getResources().getString(R.string.txt_abbreviation_right_label);
        midLabel = getResources().getString(R.string.txt_abbreviation_mid_label);
        sideLabel = getResources().getString(R.string.txt_abbreviation_side_label);

        Rect textBounds = new Rect();
        // The bounds of a two-digit string size the channel labels; onDraw uses labelWidth to
        // centre them in the left margin.
        textPaint.getTextBounds("00", 0, 2, textBounds);
        labelWidth = textBounds.width();
        labelHeight = textBounds.height();

        // For example, 1920 / 3 / 60 + 1 = 11, so the cache is created with capacity 22.
        int cacheSize = (int) (Math.max(minScreenSize, orientationIndependentMaxSize) / strokeWidth / COLUMN_SPACING) + 1;
        bitmapCache = new BitmapCache(cacheSize * 2, textPaint);

        setBackground(null);
    }

    /**
     * Holds bitmaps keyed by integer in a map whose initial capacity comes from the caller.
     */
    public static class BitmapCache {

        public HashMap<Integer, Bitmap> bitmaps;

        @SuppressLint("UseSparseArrays")
        public BitmapCache(int columnCount, Paint textPaint) {
            bitmaps = new HashMap<>(columnCount);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    /**
     * Only sets a shader when barHeight reaches 87.5% of half the usable height. For example, with
     * availableHeight 200, usable is 160, half is 80 and the threshold is 70; onDraw passes peak *
     * 80, so a peak of 0.875 or more gets a red gradient.
     */
    public final void setBarGradients(float availableHeight, float centerY, float barHeight, int channel) {
        float usableHeight = 0.8f * availableHeight;
        float barTop = centerY - (usableHeight / 2.0f);
        float barBottom = centerY + (usableHeight / 2.0f) * 0.8f;
        float gradientAdjustment = 0.34f * (usableHeight / 2.0f);
        float gradientIntersectionBottomChannel = barBottom - (0.8f * gradientAdjustment);
        float gradientIntersectionTopChannel = barTop + gradientAdjustment;
        float peakThreshold = usableHeight / 2.0f * 0.875f;

        boolean topExceed = barHeight >= peakThreshold;

        // In stereo, channel 1 is drawn with bottomPaint in white, and its gradient runs over the
        // last gradientAdjustment pixels below the centre.
        if (mode == CHANNELS_PER_SAMPLE && channel == 1) {
            bottomPaint.setColor(Color.WHITE);
            if (topExceed) {
                bottomPaint.setShader(new LinearGradient(0, centerY + (usableHeight / 2.0f) - gradientAdjustment, 0,
                        centerY + (usableHeight / 2.0f), Color.WHITE, Color.RED, Shader.TileMode.CLAMP));
            }
        } else {
            // Restores the mono colour on every call because a previous stereo channel-1 call may
            // have left bottomPaint white.
            bottomPaint.setColor(getContext().getColor(R.color.color_wave_mono));
            if (topExceed) {
                topPaint.setShader(new LinearGradient(0, gradientIntersectionTopChannel, 0, barTop,
                        Color.WHITE, Color.RED, Shader.TileMode.CLAMP));
                // Only mono mirrors the bar below the midline, so only mono gets a bottom gradient
                // here.
                if (mode == CHANNELS_PER_SAMPLE -1) {
                    bottomPaint.setShader(new LinearGradient(0, gradientIntersectionBottomChannel, 0, barBottom,
                            getContext().getColor(R.color.color_wave_mono), Color.RED, Shader.TileMode.CLAMP));
                }
            }
        }
    }

    public List<Record> markers = new ArrayList<>();

    public int markerIndex = 0;

    /**
     * When value beats the held peak, the last sampleCount frames of that channel are overwritten
     * with it. For example, with mode 2, size 10, channel 1 and sampleCount 3, start is 9 and
     * indices 9, 7 and 5 are set. Indices below zero are skipped by FloatSampleList.set. Returns
     * the held peak, or 0 if it was just cleared.
     */
    public final float updatePeak(float value, int channelIndex, int sampleCount) {
        if (value > peaks[channelIndex]) {
            synchronized (this) {
                int start = samples.size() - mode + channelIndex;
                for (int i = 0; i < mode * sampleCount; i += mode) {
                    samples.set(start - i, value);
                }
            }
            peaks[channelIndex] = value;
        }

        // Clearing happens after the rewrite, so a large batch still shows its peak once.
        if (sampleCount >= MARKER_THRESHOLD) {
            peaks[channelIndex] = 0.0f;
        }

        return peaks[channelIndex];
    }

    @Override
    public void onDraw(Canvas canvas) {
        int currentColumnCount;
        synchronized (this) {
            // With 10 stereo samples (5 frames) and columnCount 300, this gives min(4, 299) = 4,
            // so 5 columns are drawn.
            currentColumnCount = Math.min(samples.size() / mode - 1, columnCount - 1);
        }

        if (mode == 2) {
            // The subtraction and division are in integer arithmetic before the float cast.
            float channelHeight = (float) ((getHeight() - textOffset) / mode);
            float centerY = ((float) labelHeight + channelHeight) / 2.0f;
            float centerX;
            // Bars start at 25 stroke widths from the left, so the labels are centred inside that
            // margin.
            centerX = ((float) (strokeWidth * 25f) - labelWidth / 2) / 2.0f;

            if (midSideRaw) {
                canvas.drawText(midLabel, centerX, centerY, textPaint);
                canvas.drawText(sideLabel, centerX, centerY + channelHeight, textPaint);
            } else {
                canvas.drawText(leftLabel, centerX, centerY, textPaint);
                canvas.drawText(rightLabel, centerX, centerY + channelHeight, textPaint);
            }
        }

        if (currentColumnCount >= 0) {
            float availableHeight = ((float) getHeight()) - textOffset;
            float height = availableHeight / 2.0f;

            synchronized (this) {
                // First frame drawn, so that the newest frame lands in the rightmost column.
                int startSampleIndex = samples.size() / mode - currentColumnCount - 1;
                int start, finish;
                float peak;
                for (int channel = 0; channel < mode; channel++) {
                    start = 0;
                    // Seeds the run with the first drawn frame's value for this channel.
                    peak = samples.get(channel + (0 + startSampleIndex) * mode);
                    // Runs of equal samples merge into one rectangle drawn with the run's value.
                    // One pass after the last column always flushes the pending run.
                    for (int column = 0; column <= currentColumnCount + 1; column++) {
                        // For example, values 0.2, 0.2, 0.5 produce one rectangle over columns 0
                        // to 2 and one over columns 2 to 3.
                        float sample = column > currentColumnCount ? peak
                                : samples.get(mode * (column + startSampleIndex) + channel);
                        if (sample == peak && column <= currentColumnCount) {
                            continue;
                        }
                        finish = column;
                        float left = ((float) (25 + start)) * strokeWidth;
                        float right = ((float) (finish + 25)) * strokeWidth;
                        // Bar length in pixels, at least 1 so that silent runs stay visible.
                        float value = Math.max(peak * availableHeight * 0.8f / 2.0f, 1.0f);
                        setBarGradients(availableHeight, height, value, channel);

                        // Mono draws the bar upward and a mirror 0.8 times as long downward; in
                        // stereo, channel 0 grows up and channel 1 grows down from the midline.
                        if (mode == 1) {
                            canvas.drawRect(left, height - value, right, height, topPaint);
                            canvas.drawRect(left, height + 1, right, height + (0.8f * value), bottomPaint);
                        } else if (channel == 0) {
                            canvas.drawRect(left, height - value, right, height, topPaint);
                        } else if (channel == 1) {
                            canvas.drawRect(left, height + 1, right, height + value + 1, bottomPaint);
                        }
                        // Shaders are set only for tall bars, so they are cleared after every
                        // rectangle to keep the next run untinted.
                        topPaint.setShader(null);
                        bottomPaint.setShader(null);
                        start = finish;
                        peak = sample;
                    }
                }
            }
        }

        if (!markers.isEmpty()) {
            double deltaTime = 0;
            // Once the view is full, each column stands for 1/60 s, so deltaTime is the playback
            // time at the left edge; before that it stays 0.
            if (currentColumnCount == columnCount - 1) {
                deltaTime = playbackTime - columnCount / 60.0;
            }
            int intDelta = (int) (deltaTime * 1000);
            int i = 0;
            // Removal shifts the next marker into index i, so i only advances when a marker is
            // kept.
            while (i < markers.size()) {
                if (markers.get(i).timestamp < intDelta) {
                    markers.remove(i);
                    continue;
                }
                i++;
            }

            for (i = 0; i < markers.size(); i++) {
                int timestamp = (int) markers.get(i).timestamp;
                double seconds = timestamp / 1000.0f - deltaTime;
                // For example, with columnCount 400 and playbackTime 10, deltaTime is 3.333 and a
                // 5000 ms marker lands at (100 + 25) * strokeWidth.
                float markerX = (float) ((int) (seconds * 60.0) + 25) * strokeWidth;

                MarkerStyle style = markerStyle;
                canvas.drawLine(markerX, 0f, markerX, getHeight(), style.linePaint);
                float size = style.markerSize;
                Paint paint = style.fillPaint;
                float halfSize = size / 2.0f;
                // Diamond whose width and height are both markerSize, hanging from the top of the
                // view on the marker line.
                Path path = new Path();
                path.moveTo(markerX, halfSize + halfSize);
                path.lineTo(markerX - halfSize, halfSize);
                path.lineTo(markerX, halfSize - halfSize);
                path.lineTo(markerX + halfSize, halfSize);
                path.lineTo(markerX, halfSize + halfSize);
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int orientation = getResources().getConfiguration().orientation;
        // Portrait uses the shorter display side; otherwise it uses half the system display width,
        // or the view width when context is null.
        int size = (orientation == Configuration.ORIENTATION_PORTRAIT) ? minScreenSize
                : ((context != null ? Resources.getSystem().getDisplayMetrics().widthPixels / 2 : width));
        // For example, a size of 1080 with 3-pixel columns gives 288 columns.
        columnCount = (int) (size * 0.8f / strokeWidth);

    }

    public BitmapCache bitmapCache;

    public void setMidSideRawMode(boolean mode) {
        midSideRaw = mode;
        invalidate();
    }

    public void setMode(boolean isMono) {
        // Changes mode and repaints only when the requested layout differs from the current one.
        if (((isMono && mode == 2) || (!isMono && mode == 1))) {
            mode = isMono ? 1 : 2;
            invalidate();
        }
    }

    /**
     * List of samples that reads 0 instead of null and ignores writes outside its bounds;
     * updatePeak and onDraw rely on this near the start of the list.
     */
    public static class FloatSampleList extends ArrayList<Float> {

        public static final Float fallback = 0.0f;

        @Override
        @NonNull
        public Float get(int index) {
            Float sample;
            try {
                sample = super.get(index);
            } catch (ArrayIndexOutOfBoundsException e) {
                // An ArrayIndexOutOfBoundsException from the backing list yields the fallback
                // value instead of propagating.
                sample = fallback;
            }
            return sample != null ? sample : fallback;
        }

        @Override
        public Float remove(int index) {
            Float sample;
            try {
                sample = super.remove(index);
            } catch (ArrayIndexOutOfBoundsException e) {
                sample = fallback;
            }
            return sample != null ? sample : fallback;
        }

        @NonNull
        @Override
        public Float set(int index, Float element) {
            Float sample = element != null ? element : fallback;
            // A write outside 0..size-1 stores nothing and returns the value that was passed in.
            return index >= 0 && index < size() ? super.set(index, sample) : sample;
        }
    }

    public class MarkerStyle {

        public float markerSize;
        public Paint fillPaint;
        public Paint linePaint;

        public MarkerStyle(Context context, AttributeSet attrs) {

            int color = context.getColor(R.color.color_app_branded);

            TypedArray attributes = context.obtainStyledAttributes(attrs, FirmwareParser.markerViewAttrs);
            if (attributes != null) {
                // Attribute 0 of the styled set overrides the default branded colour.
                color = attributes.getColor(0, color);
                attributes.recycle();
            }

            linePaint = new Paint();
            linePaint.setColor(color);
            // The marker line is drawn at half the bar column width.
            linePaint.setStrokeWidth(strokeWidth / 2);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);

            // Half the dimension's pixel size, truncated to a whole number.
            markerSize = (int) (getResources().getDimensionPixelSize(R.dimen.edit_dummy_view_height)/2);
        }

        /**
         * Applies the colour immediately and again 20 ms later, then repaints.
         */
        public final void setMarkerColor(Context context, int orientation) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                linePaint.setColor(context.getColor(R.color.color_recording_marker_portrait));
                fillPaint.setColor(context.getColor(R.color.color_recording_marker_portrait));

                Handler mainHandler;
                // Uses the calling thread's Looper, so the caller's thread needs a Looper for the
                // delayed repaint to be posted.
                mainHandler = new Handler(Looper.myLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linePaint.setColor(context.getColor(R.color.color_recording_marker_portrait));
                        fillPaint.setColor(context.getColor(R.color.color_recording_marker_portrait));
                        invalidate();
                    }
                },20);
            }
            else {
                linePaint.setColor(context.getColor(R.color.color_app_branded));
                fillPaint.setColor(context.getColor(R.color.color_app_branded));

                Handler mainHandler;
                mainHandler = new Handler(Looper.myLooper());
                mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    linePaint.setColor(context.getColor(R.color.color_app_branded));
                    fillPaint.setColor(context.getColor(R.color.color_app_branded));
                    invalidate();
                }
                },20);
            }
        }
    }
}
