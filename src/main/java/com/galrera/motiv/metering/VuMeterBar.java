package com.galrera.motiv.metering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galrera.motiv.R;

/**
 * One channel of the level meter: a bar filled to progress out of max, with a peak marker at
 * peakProgress. MeterFragment sets max to the bar's width, so both are in pixels.
 */
public class VuMeterBar extends View {
    public int max = 100;
    public int progress;
    public int peakProgress;
    // The instantaneous level in dBFS; at 0 dB or above the bar is drawn in the overload colour.
    public float peak = -60.0f;
    public final Paint barPaint = new Paint();
    public final Paint peakPaint = new Paint();

    public VuMeterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(context.getColor(R.color.color_app_branded));
        peakPaint.setColor(context.getColor(R.color.color_white));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getPeakProgress() {
        return peakProgress;
    }

    public void setPeakProgress(int peakProgress) {
        this.peakProgress = peakProgress;
        invalidate();
    }

    public void setPeak(float peak) {
        this.peak = peak;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (max <= 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        barPaint.setColor(peak >= 0.0f ? OverloadLed.ON_COLOR : getContext().getColor(R.color.color_app_branded));
        canvas.drawRect(0, 0, width * Math.min(progress, max) / max, height, barPaint);
        float x = width * Math.min(peakProgress, max) / max;
        canvas.drawRect(Math.max(0, x - 2), 0, x, height, peakPaint);
    }
}
