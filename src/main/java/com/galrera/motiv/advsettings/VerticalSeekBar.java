/*
 * Draws one equalizer band as a vertical line with a circular thumb and turns drags, clicks and
 * accessibility focus into a gain step. progress runs 0 to 7 and maps to a gain of progress * 2 -
 * 8, i.e. -8 to +6 dB in steps of 2, with step 4 (0 dB) at mid height. The host fragment is
 * reached by casting listener to AdvancedSettingsFragment. Touch down saves the band's current
 * gain, each move reports the new step, and commitProgress schedules a device update only when the
 * gain differs from the saved one.
 */
package com.galrera.motiv.advsettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.galrera.motiv.R;

import h3.SetBandGainRunnable;

public class VerticalSeekBar extends View {
    public final Paint linePaint = new Paint();
    public float thumbY = (int) getWidth() / 3;
    public final Paint thumbPaint = new Paint();
    /**
     * Gain step, 0 to 7.
     */
    public int progress;
    public String label;
    public ProgressListener listener;

    public VerticalSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        linePaint.setColor(context.getColor(R.color.color_text_secondary));
        thumbPaint.setColor(context.getColor(R.color.color_text_primary));
        linePaint.setStrokeWidth(4);
    }

    public interface ProgressListener {
    }

    public int getCurrentProgress() {
        return progress;
    }

    public float getYCoordinates() {
        return thumbY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2;
        canvas.drawLine(x, 0, x, getHeight(), linePaint);
        clampThumbY();
        canvas.drawCircle(x, thumbY, getWidth() / 3, thumbPaint);
    }

    /**
     * Steps 0 to 4 fill the lower half and steps 5 to 7 are stretched by 4/3 to fill the upper
     * half, on a 0 to 8 scale flipped so larger values sit higher. Example at height 400: step 4
     * gives 200, step 7 gives y = 8 and so 0, and step 0 gives 400; the last two are then pulled
     * inside by clampThumbY.
     */
    public final float progressToY(int progress) {
        float y;
        if (progress <= 4) {
            y = (float) progress;
        } else {
            y = ((float) progress - 4) * (4f / 3f) + 4;
        }
        return (float) ((1.0 - (y / 8)) * getHeight());
    }

    private String getDBText() {
        float level = (progress * 2) - 8;
        String db;
        // Steps 0 to 7 produce exactly these eight levels; the empty string is reached only for a
        // progress outside that range.
        if (level == 0) {
            db = getResources().getString(R.string.txt_equalizer_gain_zero);
        } else if (level == 2) {
            db = getResources().getString(R.string.txt_equalizer_gain_plus_2);
        } else if (level == 4) {
            db = getResources().getString(R.string.txt_equalizer_gain_plus_4);
        } else if (level == 6) {
            db = getResources().getString(R.string.txt_equalizer_gain_plus_6);
        } else if (level == -2) {
            db = getResources().getString(R.string.txt_equalizer_gain_minus_2);
        } else if (level == -4) {
            db = getResources().getString(R.string.txt_equalizer_gain_minus_4);
        } else if (level == -6) {
            db = getResources().getString(R.string.txt_equalizer_gain_minus_6);
        } else if (level == -8) {
            db = getResources().getString(R.string.txt_equalizer_gain_minus_8);
        } else {
            db = "";
        }
        return db;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // A click raises the gain by one notch and wraps from +6 dB back to -8 dB.
        if (progress == 7) {
            progress = 0;
        } else {
            progress++;
        }
        // The description is built from the new progress before the thumb moves and the change is
        // reported and committed.
        setContentDescription(label + "," + getDBText());
        setProgress(progress);
        ((AdvancedSettingsFragment) listener).onBandProgressChanged(this, progress, true);
        commitProgress();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) listener;
                    // getBandNumber is 1-based, hence the minus one for eqGains; the saved gain
                    // lets commitProgress skip values that did not change.
                    int index = fragment.getBandNumber(this) - 1;
                    fragment.reservedLevel = fragment.eqGains[index];
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    int top = getHeight() - super.getPaddingBottom();
                    int h = top - super.getPaddingTop();
                    // The position is read from the current move event.
                    int p = top - (int) event.getY();
                    float prog;
                    // p is the finger's height above the bottom padding; it is clamped to the
                    // track and scaled to 0 to 8. Example: on a 400 px track a finger 250 px up
                    // gives 0.625 * 8 = 5, i.e. +2 dB.
                    if (p < 0) {
                        prog = 0;
                    } else if (h == 0) {
                        prog = 0;
                    } else {
                        if (p > h) {
                            prog = 1;
                        } else {
                            prog = (float) p / h;
                        }
                    }
                    progress = (int) (prog * 8);
                    // The thumb is placed before 8 is folded to 7, so a finger at the very top
                    // puts the thumb at the top clamp.
                    thumbY = progressToY(progress);
                    clampThumbY();
                    invalidate();
                    if (progress == 8) {
                        progress = 7;
                    }
                    ((AdvancedSettingsFragment) listener).onBandProgressChanged(this, progress, true);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) listener;
                // With a locked preset the release acts as a click instead of committing the
                // dragged step.
                if (fragment.isPresetLocked()) {
                    performClick();
                } else {
                    commitProgress();
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                commitProgress();
                invalidate();
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Sends the gain only if it differs from reservedLevel; e.g. step 5 gives level 2, which is
     * posted when the saved gain is 0. The fragment is marked as updating before the 200 ms
     * delayed post on its handler.
     */
    public final void commitProgress() {
        if (listener != null) {
            AdvancedSettingsFragment fragment = (AdvancedSettingsFragment) listener;
            float level = getCurrentProgress() * 2 - 8;
            if (fragment.reservedLevel != level) {
                int index = fragment.getBandNumber(this);
                if (index > 0) {
                    fragment.setUpdating(true);
                    fragment.handler.postDelayed(new SetBandGainRunnable(fragment, index, level), 200L);
                    fragment.updateEqualizerSummary();
                }
            }
        }
    }

    /**
     * Keeps the thumb circle, radius width / 3, inside the view when thumbY lands on or past
     * either edge.
     */
    public final void clampThumbY() {
        if (thumbY >= getHeight()) {
            thumbY = getHeight() - (int) getWidth() / 3;
        } else if (thumbY <= 0) {
            thumbY = (int) getWidth() / 3;
        }
    }

    /**
     * Programmatic set: moves the thumb but neither reports nor commits.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        thumbY = progressToY(progress);
        clampThumbY();
        invalidate();
    }

    public void setTheme(Context context) {
        thumbPaint.setColor(context.getColor(R.color.color_text_primary));
        linePaint.setColor(context.getColor(R.color.color_text_secondary));
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // On accessibility focus the description also carries the action hint, which the click
        // path leaves out.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            setContentDescription(label + "," + getDBText() + "," + getResources()
                    .getString(R.string.txt_custom_seekbar_action));
        }
    }
}
