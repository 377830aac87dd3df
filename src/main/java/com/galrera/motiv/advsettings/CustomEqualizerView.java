/*
 * Draws five level values from barLevels as a connected line with a dot at each point, in the
 * branded colour. Index i is placed at x = barSpacing * (i + 1) and its level at y = level *
 * barScale, so higher levels sit lower in the view.
 */
package com.galrera.motiv.advsettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galrera.motiv.R;

public class CustomEqualizerView extends View {
    // Objects
    public Paint paint;

    // Dimens
    public float strokeWidth;
    public float circleRadius;
    public float barScale;
    public float barSpacing;

    // Data
    public int [] barLevels = new int[5];

    public CustomEqualizerView(Context context, AttributeSet attrs){
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 2 * density;
        circleRadius = 2.5f * density;
        barScale = 3 * density;
        barSpacing = 9 * density;

        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(context.getColor(R.color.color_app_branded));

        for (int index = 0; index < 5; index++) {
            barLevels[index] = 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(barSpacing, barLevels[0] * barScale, circleRadius, paint);
        // The first dot is drawn before the loop, so four passes, each joining point index to
        // index + 1 and dotting the later one, cover all five points. With density 2, barSpacing
        // is 18 px and a level of 3 lands at y = 3 * 6 = 18 px.
        for (int index = 0; index < 4; index++) {
            canvas.drawLine(barSpacing * (index + 1), barLevels[index] * barScale, barSpacing * (index + 2), barLevels[index+1] *barScale, paint);
            canvas.drawCircle(barSpacing * (index + 2), barLevels[index+1] * barScale, circleRadius, paint);
        }
    }

    public void setTheme(Context context) {
        paint.setColor(context.getColor(R.color.color_app_branded));
    }
}
