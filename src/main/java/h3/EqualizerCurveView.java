/*
 * Custom view that draws an equalizer curve as a rounded polyline through five points in the
 * public xPoints and yPoints arrays; nothing here fills them, so onDraw uses whatever values they
 * hold.
 */
package h3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.galrera.motiv.R;

public class EqualizerCurveView extends View {

	public final Paint paint = new Paint();
	public float[] yPoints;
	public float[] xPoints;

	public EqualizerCurveView(Context context) {
		super(context);
		paint.setColor(context.getColor(R.color.color_app_branded));
        paint.setStrokeWidth(5);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setAntiAlias(true);
		// Both arrays start with five zeros until another class writes the point coordinates.
		yPoints = new float[5];
		xPoints = new float[5];
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Joins point i to point i + 1 for i from 0 to 3, giving four segments over the five
		// points.
		for(int i = 0; i < 4; i++) {
			canvas.drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1], paint);
		}

	}
}
