package com.galrera.motiv.advsettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galrera.motiv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Seekbar that snaps to intervalCount stops, with a label drawn under each stop.
 */
public class CustomSeekBarWithIntervals extends View {

    public Paint trackPaint; //paint for inactive track
    public Paint thumbPaint; //paint for interval circles and selector
    public Paint accentPaint; //paint for active track
    public Paint textPaint; //paint for interval text

    public float trackStart, trackEnd; //start and end of track
    public float centerY; //y position of center of seekbar

    public float thumbX; //center of thumb x position
    public int thumbRadius; //radius of interval circles
    public int selectorRadius; //radius of selector thumb

    public List<Float> intervalPositions; //x positions of intervals on custom seekbar
    public String[] intervalTexts; //text to be display under intervals
    public int intervalCount, intervalDistance; //total number of intervals and distance between them
    public int selectedIndex; //index of thumb. 0 <= selectedIndex <= intervalCount-1

    //Points used for distinguishing between tap and drag
    public float padding;
    public Point touchDownPoint = new Point();
    public boolean isDragging, isScrolling;

    public IntervalListener listener; //Listener to check when user interacted with custom bar
    public String labelPrefix; //Prefix for custom knob content description

    public int screenSize; //Width or height of screen, whichever is smaller
    public boolean locked;

    //Listener to react to user interactions with custom seekbar
    public interface IntervalListener{
        void onIntervalChanged(int value); //user has changed the progress value of the seekbar
        boolean isTapEnabled(); //method to check if one finger touch will increase progress
    }

    public CustomSeekBarWithIntervals(Context context, AttributeSet attrs){
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels, e.g. density 2 gives thumbRadius 9 and selectorRadius 12.
        thumbRadius = (int) (3 * (density * 1.5f));
        selectorRadius = (int) (thumbRadius + density * 1.5f);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Starting value only; onSizeChanged replaces it with the view width.
        screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);

        trackPaint = new Paint();
        trackPaint.setStrokeWidth(density * 1.5f / 2f);
        trackPaint.setColor(context.getColor(R.color.color_background_slider));

        thumbPaint = new Paint();
        thumbPaint.setStrokeWidth(density * 1.5f);
        thumbPaint.setColor(context.getColor(R.color.color_text_primary));

        accentPaint = new Paint();
        accentPaint.setStrokeWidth(density * 1.5f);
        accentPaint.setColor(context.getColor(R.color.colorAccent));

        textPaint = new Paint();
        textPaint.setColor(context.getColor(R.color.color_text_secondary));
        textPaint.setStrokeWidth(density * 1.5f);
        int textSize = (int) context.getResources().getDimension(R.dimen.txt_time_balance);
        textPaint.setTextSize(textSize);

        padding = 10;
        thumbX = padding;
        trackStart = padding + (selectorRadius / 2);
    }

    /**
     * Needs intervalCount of at least 2, or this divides by zero. The cast applies before the
     * division, e.g. width 1000, padding 10, selector 12: (1000 - 26) / 4 = 243 for five stops.
     */
    private int getIntervalDistance(){
        float newScreenSize = screenSize - (2 * padding + (selectorRadius / 2));
        return (int)newScreenSize/(intervalCount-1); //offset by padding and half of selector knob
    }

    public final float measureText(String text){
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width(); //has width of string in pixels
    }

    public void setMode(int mode, IntervalListener listener){
        this.listener = listener;

        if(mode == 1) labelPrefix = getResources().getString(R.string.txt_hpf_label);
        else if(mode == 0) labelPrefix = getResources().getString(R.string.txt_compressor_label);
    }

    /**
     * The first stop sits at padding + selectorRadius, while the others sit at counter *
     * intervalDistance + padding. intervalCount must be set before this runs.
     */
    public final void updateIntervalPositions() {
        intervalDistance = getIntervalDistance();
        intervalPositions = new ArrayList<>(intervalCount);
        intervalPositions.add(padding + selectorRadius);

        for (int counter = 1; counter < intervalCount; counter++){
            float num = counter * intervalDistance + padding;
            intervalPositions.add(num);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        centerY = canvas.getHeight() / 2;

        //draw track
        canvas.drawLine(trackStart, centerY, thumbX, centerY, accentPaint);
        canvas.drawLine(thumbX, centerY, trackEnd, centerY, trackPaint);

        //draw interval circles
        for (int counter = 0; counter < intervalCount; counter++){
            canvas.drawCircle(intervalPositions.get(counter), centerY, thumbRadius, thumbPaint);
        }

        //draw selector
        canvas.drawCircle(thumbX, centerY, selectorRadius, thumbPaint);

        //draw text
        for (int counter = 0; counter < intervalCount; counter++){
            // intervalTexts needs at least intervalCount entries.
            String text = intervalTexts[counter].toUpperCase();
            float textLength = measureText(text) / 2f;
            float textPos = intervalPositions.get(counter) - textLength;

            // The last label is right-aligned to its stop and the first starts thumbRadius left of
            // its stop, so edge labels stay inside the view. Other labels are centred.
            if (counter == intervalCount-1) textPos = intervalPositions.get(counter) - measureText(text);
            else if(counter == 0) textPos = intervalPositions.get(counter) - thumbRadius;

            // The text baseline sits on the bottom edge of the canvas.
            canvas.drawText(text, textPos, canvas.getHeight(), textPaint);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Label is prefix "." current text; the action hint is appended only while unlocked.
        String contentDescription =  labelPrefix +"." + intervalTexts[selectedIndex];
        final int eventType = event.getEventType();
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED){
            if(locked) setContentDescription(contentDescription);
            else setContentDescription(contentDescription + "." +getResources().getString(R.string.txt_custom_seekbar_action));
        }
    }

    /**
     * Keys must match those written in onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if(parcelable instanceof Bundle){
            Bundle bundle = (Bundle) parcelable;
            selectedIndex = bundle.getInt("thumbCurrentPosition");
            parcelable = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable parcelable = super.onSaveInstanceState();
        bundle.putParcelable("superState", parcelable);
        bundle.putInt("thumbCurrentPosition", selectedIndex);
        return bundle;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Positions are rebuilt for the new width, and the thumb moves back onto the selected
        // stop. selectedIndex must be below intervalCount here.
        screenSize = width;

        updateIntervalPositions();
        thumbX = intervalPositions.get(selectedIndex);
        trackEnd = screenSize - (selectorRadius / 2);
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.x = (int)event.getX();
                touchDownPoint.y = (int)event.getY();
                isDragging = isScrolling = false;
                // Keeps parents from taking the gesture until its direction is known.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && !isScrolling) { //if have not determined if dragging or scrolling
                    // Threshold is half the view height. Horizontal is tested first, so a diagonal
                    // move counts as a drag.
                    if (Math.abs(event.getX() - touchDownPoint.x) > getHeight() / 2) {
                        isDragging = true;
                    } else if (Math.abs(event.getY() - touchDownPoint.y) > getHeight() / 2) {
                        isScrolling = true;
                        // A vertical move hands the gesture back to the parent.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                // While dragging an unlocked bar, the thumb follows the finger without snapping; it
                // snaps only on release.
                if (isDragging && !locked) {
                    //if left of first interval
                    if (event.getX() < intervalPositions.get(0)) thumbX = intervalPositions.get(0);

                    //if right of last interval
                    else if (event.getX() > intervalPositions.get(intervalPositions.size()-1))
                        thumbX = intervalPositions.get(intervalPositions.size()-1);

                    //otherwise let selector move free
                    else thumbX = event.getX();
                    invalidate();
                    return true;
                }
                // Events are still consumed while the direction is undecided.
                return !isScrolling;
            case MotionEvent.ACTION_UP:
                // In tap mode, any release advances by one stop and the finger position is
                // ignored.
                if(listener.isTapEnabled()) {
                    if(!locked) performClick();
                } //one finger presses move bar
                else if (!locked && !(!isDragging && isScrolling)){
                    //use position to find nearest interval
                    selectedIndex = Math.round(event.getX() / intervalDistance);

                    //accounting for imprecise x position rounding
                    if(selectedIndex >= intervalPositions.size()) selectedIndex = intervalPositions.size()-1;
                    else if(selectedIndex < 0) selectedIndex = 0;

                    // Snap index is round(x / intervalDistance), e.g. x 500 with distance 243
                    // gives 2, clamped to the valid stops.
                    thumbX = intervalPositions.get(selectedIndex);
                    listener.onIntervalChanged(selectedIndex);
                    invalidate();
                    return true;
                }
            // Also reached by fall-through from ACTION_UP in tap mode, after a scroll or while
            // locked, so those releases return false.
            default:
                return false;
        }
    }

    /**
     * Cycles to the next stop and wraps from the last to 0. The locked flag is checked by
     * onTouchEvent, not here.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if(selectedIndex == intervalCount - 1){
            selectedIndex = 0;
        }else{
            selectedIndex += 1;
        }

        setContentDescription(labelPrefix + intervalTexts[selectedIndex]);
        thumbX = intervalPositions.get(selectedIndex);
        listener.onIntervalChanged(selectedIndex);
        invalidate();
        return true;
    }

    public void setIntervalText(String[] text){
        intervalTexts = text;
    }

    /**
     * Counts of 1 or less are ignored. The selection resets to the first stop.
     */
    public void setIntervals(int numIntervals){
        if(numIntervals > 1) {
            intervalCount = numIntervals;
            updateIntervalPositions();
            selectedIndex = 0;
            thumbX = intervalPositions.get(selectedIndex);
            invalidate();
        }
    }

    public void setLock(boolean locked){this.locked = locked;}

    /**
     * Ignored until positions exist or when progress is past the last stop.
     */
    public void setProgress(int progress){
        if(intervalPositions != null && intervalPositions.size() > progress) {
            selectedIndex = progress;
            thumbX = intervalPositions.get(selectedIndex);
            invalidate();
        }
    }

    public void setTheme(Context context) {
        thumbPaint.setColor(context.getColor(R.color.color_text_primary));
        accentPaint.setColor(context.getColor(R.color.color_app_branded));
        textPaint.setColor(context.getColor(R.color.color_text_secondary));
        trackPaint.setColor(context.getColor(R.color.color_background_slider));
        invalidate();
    }

}
