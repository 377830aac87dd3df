/*
 * Draws a rounded bar holding ten dots between two icons, lights the first activeCount dots to
 * show a level, and flips a toggled state on each touch release. onSizeChanged builds the ten dot
 * x positions that onDraw reads, so drawing relies on a size pass having run first. setProgress
 * turns a volume into a dot count. On a release, the background, lit dots and icons are recoloured
 * and then the ToggleListener is told.
 */
package com.galrera.motiv.advsettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galrera.motiv.R;

import java.util.ArrayList;
import java.util.List;

public class MonitorMixButton extends View {

    public Paint offPaint;
    public Paint onPaint;
    public Paint backgroundPaint;

    public int iconHalfSize;

    public List<Float> positions;
    public int dotRadius;
    public int activeCount = 1;
    public float centerY;
    public float edgeInset;
    public int barHeight;
    public Context context;
    public int screenSize;
    public boolean toggled;

    public ToggleListener listener;
    public Bitmap recordingIcon;
    public Bitmap builtinIcon;

    public interface ToggleListener {
        void onToggled(boolean toggled);
    }

    public MonitorMixButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int iconSize;
        // Attribute index 0 is read as the bar height and index 1 as the square icon size, both in
        // pixels and defaulting to 0.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MonitorMixButton);
        barHeight = typedArray.getDimensionPixelSize(0, 0);
        iconSize = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();

        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = (int) (density * 1.5f);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Without a window service, metrics keeps its zero fields and screenSize starts at 0 until
        // onSizeChanged supplies the view width.
        if(wm != null){
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);

        offPaint = new Paint();

        offPaint.setStrokeWidth(density * 1.5f);
        offPaint.setColor(context.getColor(R.color.color_app_non_selected));

        onPaint = new Paint();
        onPaint.setStrokeWidth(density * 1.5f);
        onPaint.setColor(context.getColor(R.color.colorAccent));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(context.getColor(R.color.color_monitor_mix_open));

        iconHalfSize = iconSize / 2;
        recordingIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_recording), iconSize, iconSize, true);
        builtinIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_builtin), iconSize, iconSize, true);
        // Leaves an icon width plus 10 px at each end of the dot row; the recording icon is drawn
        // at x = 10, so the first dot sits just past it.
        edgeInset = iconSize + 10f;

        // Clears the will-not-draw flag so onDraw is called.
        setWillNotDraw(false);
    }

    /**
     * Nine gaps separate ten dots. The cast applies before the division, so both steps truncate:
     * width 1080, edgeInset 74 and dotRadius 3 give 1080 - (148 + 1) = 931, then 931 / 9 = 103.
     */
    private int getIntervalDistance(){
        float newScreenSize = screenSize - (2 * edgeInset + (dotRadius / 2));
        return (int)newScreenSize/9; //offset by the edge inset and half of a dot
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //background
        Rect rect = new Rect(0,0,getWidth(),barHeight);
        RectF rectF = new RectF(rect);
        // Corners are rounded by 20 px; the bar spans the full width but only barHeight of the
        // height.
        canvas.drawRoundRect(rectF, 20, 20, backgroundPaint);

        centerY = barHeight / 2;

        //dotted lines
        for (int index = 0; index < 10; index++) {
            canvas.drawCircle(positions.get(index), centerY, dotRadius, offPaint);
        }

        //lines that are on
        for (int index = 0; index < activeCount; index++) {
            canvas.drawCircle(positions.get(index), centerY, dotRadius, onPaint);
        }

        //icons
        Paint paint = new Paint();

        // SRC_IN tints each opaque icon pixel with one colour: white while toggled, the
        // non-selected colour otherwise.
        if (toggled){
            paint.setColorFilter(
                    new PorterDuffColorFilter(context.getColor(R.color.color_white), PorterDuff.Mode.SRC_IN)
            );
        } else {
            paint.setColorFilter(
                    new PorterDuffColorFilter(context.getColor(R.color.color_app_non_selected), PorterDuff.Mode.SRC_IN)
            );
        }

        canvas.drawBitmap(recordingIcon, 10, centerY - iconHalfSize, paint);
        // The second icon sits 10 px right of the last dot's centre.
        canvas.drawBitmap(builtinIcon, positions.get(9) + 10, centerY - iconHalfSize, paint);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // Only the superclass state is unwrapped, so toggled and activeCount keep their current
        // field values.
        if(parcelable instanceof Bundle){
            parcelable = ((Bundle) parcelable).getParcelable("superState");
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable parcelable = super.onSaveInstanceState();
        bundle.putParcelable("superState", parcelable);
        return bundle;
    }

    @Override
    public void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
        screenSize = width;

        int intervalDistance = getIntervalDistance();
        positions = new ArrayList<>(10);
        // Dots sit at edgeInset + k * intervalDistance for k from 0 to 9; with the numbers above,
        // the last is at 74 + 927 = 1001.
        positions.add(edgeInset);

        for (int counter = 1; counter < 10; counter++){
            float num = counter * intervalDistance + edgeInset;
            positions.add(num);
        }
        super.onSizeChanged(width, height, previousWidth, previousHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Only a release toggles. Returning true for every action, including the down event, keeps
        // the gesture coming to this view so that the release arrives. With no listener, touches
        // are consumed and nothing changes.
        if(action == MotionEvent.ACTION_UP && listener != null) {
            toggled = !toggled;

            backgroundPaint.setColor(toggled ? context.getColor(R.color.color_monitor_mix_closed) :
                    context.getColor(R.color.color_monitor_mix_open));

            onPaint.setColor(toggled ? context.getColor(R.color.color_white) :
                    context.getColor(R.color.colorAccent));
            invalidate();
            // The listener runs after the colours change and a redraw is requested.
            listener.onToggled(toggled);
        }
        return true;
    }

    public void setHeight(int height) {
        barHeight = height;
        invalidate();
    }

    public void setListener(ToggleListener l) {
        listener = l;
    }

    public void setProgress(int currentVol){
        // Integer division turns a volume into lit dots: 0 to 9 lights none, 47 lights four and
        // 100 lights all ten.
        activeCount = currentVol / 10;
        invalidate();
    }

}
