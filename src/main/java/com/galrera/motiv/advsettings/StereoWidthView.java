/*
 * Draws a microphone stereo-width selector as a wide pie wedge spanning the largest angle, with a
 * narrower wedge for the selected angle, two drag handles at its edges and a degree label, and
 * lets the user drag a handle to pick one of six fixed angles. onSizeChanged sets the horizontal
 * centre, radius and arc bounds. onDraw then recomputes the handle positions that handleTouch
 * hit-tests, and handleTouch turns drag positions into an index into ANGLES. The chosen width is
 * sent to the device only when the finger lifts, while setAngle moves the selection from an
 * outside value without sending anything.
 */
package com.galrera.motiv.advsettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.galrera.motiv.R;

import app.core.LocaleUtils;
import app.core.MediaStoreUtils;

import dsp.AppServices;


public class StereoWidthView extends View {
    /**
     * ANGLES and ANGLE_OPTIONS are parallel: selectedIndex picks both the drawn angle and the
     * width sent to the device, so they must keep the same length and order. They must also stay
     * ascending, because the drag code treats the first and last entries as the limits.
     */
    public static final int[] ANGLES = {60, 75, 90, 105, 120, 135};
    public static final AppServices.StereoWidth[] ANGLE_OPTIONS = {AppServices.StereoWidth.WIDTH_60_DEG, AppServices.StereoWidth.WIDTH_75_DEG, AppServices.StereoWidth.WIDTH_90_DEG,
            AppServices.StereoWidth.WIDTH_105_DEG, AppServices.StereoWidth.WIDTH_120_DEG, AppServices.StereoWidth.WIDTH_135_DEG};
    public Context context;
    public Paint arcPaint;
    public Paint outArcPaint;
    public Paint handlePaint;
    public Paint textPaint;
    public RectF arcBounds = new RectF();
    /**
     * Index into ANGLES and ANGLE_OPTIONS, 0 to 5; starts at the 60-degree entry.
     */
    public int selectedIndex = 0;
    public float centerX;
    public float centerY;
    public float radius;
    public float handleRadius;
    /**
     * Handle centres in view coordinates, written by onDraw and read by the ACTION_DOWN hit test,
     * so they stay at zero until the first draw.
     */
    public float handle1X;
    public float handle1Y;
    public float handle2X;
    public float handle2Y;
    /**
     * True while a drag that began on a handle is in progress; it makes later move and up events
     * be consumed here.
     */
    public boolean touching;
    /**
     * Set after the first touch so the ScrollView search runs only once, whether or not a
     * ScrollView was found.
     */
    public boolean scrollListenerAttached;
    public float textBaseline;
    public StereoWidthListener listener;
    public float density;
    public StereoWidthTouchListener touchListener;

    @SuppressLint("ClickableViewAccessibility")
    public StereoWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        int arcColor = 0, outArcColor = 0, handleColor = 0, textColor = 0;
        float textSize = 10;
        TypedArray a;
        // Without attributes the colours stay 0, fully transparent, and the text size stays 10 px.
        if (attrs != null) {
            // The numeric indices passed to getColor and getDimensionPixelSize are positions
            // within R.styleable.StereoWidthView and must match its declared attribute order.
            a = context.obtainStyledAttributes(attrs, R.styleable.StereoWidthView);
            if (a != null) {
                textColor = a.getColor(2, context.getColor(R.color.color_text_primary));
                handleColor = a.getColor(4, context.getColor(R.color.color_text_primary));
                outArcColor = a.getColor(1, context.getColor(R.color.color_stereo_width_out_arc_color));
                arcColor = a.getColor(0, context.getColor(R.color.color_app_branded));
                textSize = a.getDimensionPixelSize(3, 10);

                a.recycle();
            }
        }

        // Stroke width of 1.5 dp in pixels, e.g. 4.5 px at density 3, shared by all outlines and
        // used to size the handles.
        float width = getResources().getDisplayMetrics().density * 1.5f;

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);
        arcPaint.setStrokeWidth(width);
        arcPaint.setStyle(Paint.Style.STROKE);
        // Set after setColor so the selected wedge is drawn at half opacity whatever the colour's
        // own alpha was.
        arcPaint.setAlpha(128);

        outArcPaint = new Paint();
        outArcPaint.setAntiAlias(true);
        outArcPaint.setColor(outArcColor);
        outArcPaint.setStrokeWidth(width);
        outArcPaint.setStyle(Paint.Style.STROKE);

        handlePaint = new Paint();
        handlePaint.setStrokeWidth(width);
        handlePaint.setColor(handleColor);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        density = getResources().getDisplayMetrics().density;
        // Handle radius is five stroke widths, truncated: at density 3 that is 4.5 * 5 = 22.5,
        // stored as 22.
        handleRadius = (int) (width * 5);


        int size = getResources().getDimensionPixelSize(R.dimen.mic_stereo_size);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_10dp);
        // The pivot of both wedges sits one padding above the bottom of the fixed view size, so
        // the fan opens upward; centerX and radius are filled in later by onSizeChanged.
        centerY = size - padding;
        // Top of the label text measured from the view top; onDraw offsets it by the font ascent
        // to get the baseline.
        textBaseline = size / 2 + getResources().getDimensionPixelSize(R.dimen.dialog_margin_16);

        touchListener = new StereoWidthTouchListener();
    }

    private String getText() {
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("%.0f").append(getResources().getString(R.string.polar_degrees));
        return LocaleUtils.formatLocalized(textBuilder.toString(), ANGLES[selectedIndex]);
    }

    public final float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
    }

    /**
     * Grab distance for a handle is 20 dp, e.g. within 60 px at density 3.
     */
    public final boolean isNear(float x1, float y1, float x2, float y2) {
        return (distance(x1, y1, x2, y2) / density) <= 20;
    }

    public final boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                boolean h1, h2;
                float x = event.getX();
                float y = event.getY();

                Rect rectf = new Rect();
                getGlobalVisibleRect(rectf);

                // A visible rect narrower than the view means the view is clipped by its parent;
                // only a fully wide view accepts handle grabs.
                if (rectf.width() >= getWidth()) {
                    h1 = isNear(handle1X, handle1Y, x, y);
                    h2 = isNear(handle2X, handle2Y, x, y);
                } else {
                    //shortened width in landscape, do not allow dragging the handles
                    h1 = false;
                    h2 = false;
                }

                // Returning false when no handle was hit leaves the gesture to the parent, so the
                // surrounding scroll keeps working.
                touching = h1 || h2;
                return touching;
            }
            case MotionEvent.ACTION_UP: {
                if (touching) {
                    if (listener != null) {
                        // The device is updated once per drag, on release, with the last selected
                        // width; move events only redraw.
                        AppServices.StereoWidth width = ANGLE_OPTIONS[selectedIndex];
                        // The device is reached through the listener cast to MicStereoFragment and
                        // its mode host cast to AdvancedSettingsFragment; nothing is sent when
                        // either is null.
                        MicStereoFragment.ModeHost callback = ((MicStereoFragment) listener).modeHost;
                        if (callback != null) {
                            ((AdvancedSettingsFragment) callback).deviceController.device.setStereoWidth(width);
                        }
                    }
                    touching = false;
                    return true;
                }
                //not touching a handle: default handling allows scrolling
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touching) {
                    int newIndex = 0;
                    // Raw screen coordinates are paired with the global visible rect, so the maths
                    // is the same whether the event came directly or through the ScrollView
                    // listener.
                    float x = event.getRawX();
                    float y = event.getRawY();

                    Rect rectf = new Rect();
                    getGlobalVisibleRect(rectf);

                    // h is the distance from the bottom centre of the visible area to the finger
                    // and leg is its vertical part, so acos(leg / h) is the finger's angle from
                    // straight up; doubling gives the full symmetric opening. Example: a finger 45
                    // degrees off vertical gives 45 * 2 = 90, index 2.
                    float h = distance(rectf.centerX(), rectf.bottom, x, y);
                    float leg = distance(0, rectf.bottom, 0, y);
                    // The angle is truncated to whole degrees before doubling, so degrees is
                    // always an even integer.
                    double degrees = (int) Math.toDegrees(Math.acos(leg / h)) * 2;

                    MediaStoreUtils.isRtl(context);
                    if (degrees <= ANGLES[0]) {
                        newIndex = 0;
                    } else if (degrees >= ANGLES[ANGLES.length - 1]) {
                        newIndex = ANGLES.length - 1;
                    } else {
                        // Nearest-angle search: for 100 degrees the distances are 40, 25, 10, 5,
                        // 20, so index 3 (105) wins; the strict less-than keeps the lower index on
                        // a tie.
                        int distance = Math.abs((int) degrees - ANGLES[0]);
                        for (int i = 1; i < ANGLES.length; i++) {
                            int c = Math.abs((int) degrees - ANGLES[i]);
                            if (c < distance) {
                                distance = c;
                                newIndex = i;
                            }
                        }
                    }
                    // Redraw only when the step actually changes, since onDraw is also what moves
                    // the handles.
                    if (newIndex != selectedIndex) {
                        selectedIndex = newIndex;
                        invalidate();
                    }
                    return true;
                }
                return false;
            }
        }

        if (touching) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MediaStoreUtils.isRtl(context);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background wedge always spans the widest option, 135 degrees, centred on 270, which
        // is straight up in canvas angles; integer halving makes it start at 203.
        int arcSize = ANGLES[ANGLES.length - 1];
        float arcStart = (float) (270.0 - arcSize / 2);

        canvas.drawArc(arcBounds, arcStart, arcSize, true, outArcPaint);

        // Selected wedge, e.g. 90 gives a start of 225 and an end of 315, with the handles 45
        // degrees either side of vertical.
        arcSize = ANGLES[selectedIndex];
        arcStart = 270 - (float) arcSize / 2;

        // Handle centres are the wedge's edge points on the circle; storing them here is what lets
        // handleTouch hit-test the current position.
        handle1X = centerX + (float) (radius * Math.cos(Math.toRadians(arcStart)));
        handle1Y = centerY + (float) (radius * Math.sin(Math.toRadians(arcStart)));

        handle2X = centerX + (float) (radius * Math.cos(Math.toRadians(arcStart + arcSize)));
        handle2Y = centerY + (float) (radius * Math.sin(Math.toRadians(arcStart + arcSize)));

        canvas.drawArc(arcBounds, arcStart, arcSize, true, arcPaint);
        canvas.drawCircle(handle1X, handle1Y, handleRadius, handlePaint);
        canvas.drawCircle(handle2X, handle2Y, handleRadius, handlePaint);

        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Font ascent is negative, so subtracting it puts the top of the text at textBaseline.
        canvas.drawText(getText(), centerX, textBaseline - fontMetrics.ascent, textPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // centerX uses integer halving and the radius fits the smaller side; centerY is not
        // recomputed here because it was fixed in the constructor.
        centerX = (float) (getWidth() / 2);
        radius = (float) (Math.min(getHeight(), getWidth()) / 2);
        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On the first touch, the nearest ScrollView ancestor gets a listener that forwards its
        // touches to handleTouch, so a handle drag keeps updating even while the ScrollView
        // handles the gesture.
        if (!scrollListenerAttached) {
            View scrollParent = null;
            for (ViewParent p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof ScrollView) {
                    scrollParent = (View) p;
                    break;
                }
            }
            if (scrollParent != null) {
                scrollParent.setOnTouchListener(touchListener);
            }
            scrollListenerAttached = true;
        }

        return handleTouch(event);
    }

    /**
     * Maps a device width to a step: 110 shares index 3 with 105, 130 shares index 5 with 135, and
     * 60 or any unlisted value falls to 0; nothing is sent to the device.
     */
    public void setAngle(AppServices.StereoWidth angle) {
        int newIndex = 0;
        switch (angle) {
            case WIDTH_75_DEG:
                newIndex = 1;
                break;
            case WIDTH_90_DEG:
                newIndex = 2;
                break;
            case WIDTH_105_DEG:
            case WIDTH_110_DEG:
                newIndex = 3;
                break;
            case WIDTH_120_DEG:
                newIndex = 4;
                break;
            case WIDTH_135_DEG:
            case WIDTH_130_DEG:
                newIndex = 5;
                break;
        }
        if (newIndex != selectedIndex) {
            selectedIndex = newIndex;
            invalidate();
        }
    }

    public void setListener(StereoWidthListener listener) {
        this.listener = listener;
    }

    public interface StereoWidthListener {
    }

    /**
     * Attached to an ancestor ScrollView; its return value decides whether that ScrollView's own
     * handling runs for each event.
     */
    public class StereoWidthTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }
    }
}
