package com.galrera.motiv.metering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overload light beside a meter bar. It lights while the level given to setPeak reaches full
 * scale (0 dBFS or above).
 */
public class OverloadLed extends View {
    public static final int ON_COLOR = Color.RED;
    public static final int OFF_COLOR = Color.DKGRAY;
    public boolean overloaded;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverloadLed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param peak the instantaneous level in dBFS
     */
    public void setPeak(float peak) {
        boolean over = peak >= 0.0f;
        if (over != overloaded) {
            overloaded = over;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(overloaded ? ON_COLOR : OFF_COLOR);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
