/*
 * Takes every touch in its subtree and sends each gesture to one edit target: the waveform, the
 * playhead, one marker, the fade handles or the selection handles. onLayout finds those targets
 * among its children by type. On a single-finger down, onTouchEvent measures the distance to each
 * target, picks touchMode by a fixed priority within touchThreshold, and routeTouch forwards that
 * event and the rest of the gesture to the chosen view. A second finger hands the gesture to the
 * waveform, and up or cancel resets the mode after the target has seen it.
 */
package com.galrera.motiv.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class EditContainer extends RelativeLayout {
    /**
     * Display density times 1.5; onSizeChanged divides by it to get the touch threshold.
     */
    public float density;

    public float touchThreshold;

    public MarkedWaveform waveform;
    public PlayHeadView playHead;
    public SelectedAreaView selectedArea;
    public FadeInOutView fadeInOut;
    public List<MarkerView> markers = new ArrayList<>();
    /**
     * Index into markers of the closest marker at the last single-finger down; used only in touch
     * mode 2.
     */
    public int activeMarker = -1;

    /**
     * 0 waveform, 1 playhead, 2 marker, 3 fade handles, 4 selection handles, as dispatched in
     * routeTouch.
     */
    public int touchMode = 0;
    /**
     * A value of 1 stops fade and selection handles from being picked; the constructor sets 0.
     */
    public int lockMode;

    public EditContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density
                * 1.5F;
        lockMode = 0;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int num = getChildCount();
        View v;
        // Rebuilt on every layout so markers added or removed since the last pass are picked up;
        // hidden children are skipped.
        markers.clear();
        for (int i = 0; i < num; i++) {
            v = getChildAt(i);
            if (v.getVisibility() != GONE) {
                // Check order matters: a FrameLayout child is taken as the waveform holder, with
                // its first child as the waveform, and every child of a RelativeLayout is taken as
                // a marker, before the specific view types are tested.
                if (v instanceof FrameLayout) {
                    waveform = (MarkedWaveform) ((FrameLayout) v).getChildAt(0);
                } else if (v instanceof RelativeLayout) {
                    int markerNum = ((RelativeLayout) v).getChildCount();

                    MarkerView marker;
                    for (int j = 0; j < markerNum; j++) {
                        marker = (MarkerView) ((RelativeLayout) v).getChildAt(j);
                        if (!markers.contains(marker)) {
                            markers.add(marker);
                        }
                    }
                } else if (v instanceof PlayHeadView) {
                    playHead = (PlayHeadView) v;
                } else if (v instanceof FadeInOutView) {
                    fadeInOut = (FadeInOutView) v;
                } else if (v instanceof SelectedAreaView) {
                    selectedArea = (SelectedAreaView) v;
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Example: height 300 and a display density of 2 give 300 / 3 × 0.33 = 33.
        touchThreshold = h / density * 0.33F
                * 1.0F;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                boolean multiTouch = motionEvent.getPointerCount() > 1;
                if (!multiTouch) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();

                    // Play head distance
                    playHead.touchStartX = playHead.headX + playHead.minSpacing - playHead.getScrollX();
                    // Uses three weighted distances to the playhead (at three-quarters height, at
                    // one-quarter height ×1.25, and horizontal only ×1.5) and keeps the smallest,
                    // so a touch far from the head's body must be closer horizontally to count.
                    float distance1 = playHead.dpDistance(x, y, playHead.touchStartX,
                            playHead.getHeight() * 3 / 4)
                            * 1.0F;
                    float distance2 = playHead.dpDistance(x, y, playHead.touchStartX,
                            playHead.getHeight() / 4)
                            * 1.25F;
                    float distance3 = playHead.dpDistance(x, y, playHead.touchStartX, y)
                            * 1.5F;
                    float minPlayHeadDistance = Math.min(distance1, Math.min(distance2, distance3));

                    // Fade in/out distance
                    fadeInOut.leftScreenX = fadeInOut.leftX - fadeInOut.getScrollX();
                    fadeInOut.rightScreenX = fadeInOut.rightX - fadeInOut.getScrollX();

                    distance1 = fadeInOut.dpDistance(x, y, fadeInOut.leftScreenX, fadeInOut.centerY);
                    distance2 = fadeInOut.dpDistance(x, y, fadeInOut.rightScreenX, fadeInOut.centerY);

                    float minFadeInOutDistance = Math.min(distance1, distance2);

                    // Selected area distance
                    selectedArea.mLeftXScreen = selectedArea.mLeftX - selectedArea.getScrollX();
                    selectedArea.mRightXScreen = selectedArea.mRightX - selectedArea.getScrollX();

                    distance1 = selectedArea.distanceToHandle(x, y, selectedArea.mLeftXScreen);
                    distance2 = selectedArea.distanceToHandle(x, y, selectedArea.mRightXScreen);

                    float minSelectedAreaDistance = Math.min(distance1, distance2);

                    // Marker distance
                    float minMarkerDistance = Float.MAX_VALUE;

                    // The strict comparison keeps the first marker on ties. With no markers the
                    // distance stays at Float.MAX_VALUE, so mode 2 cannot be chosen and
                    // activeMarker is not read.
                    for (int i = 0; i < markers.size(); i++) {
                        MarkerView iMarkerView = markers.get(i);
                        iMarkerView.touchDownX = iMarkerView.markerXPosition + iMarkerView.minSpacing
                                - iMarkerView.getScrollX();

                        distance1 = iMarkerView.dpDistance(x, y,
                                iMarkerView.touchDownX, iMarkerView.markerTop / 2.0f)
                                * 1.0F;
                        distance2 = iMarkerView.dpDistance(x, y,
                                iMarkerView.touchDownX, y)
                                * 1.5F;

                        float minCurrentMarkerDistance = Math.min(distance1, distance2);

                        if (minCurrentMarkerDistance < minMarkerDistance) {
                            minMarkerDistance = minCurrentMarkerDistance;
                            activeMarker = i;
                        }
                    }

                    // Priority on overlap: fade handles, playhead, selection handles, then
                    // markers, with the waveform as fallback. A lockMode of 1 removes fade and
                    // selection handles from the choice.
                    if (minFadeInOutDistance <= touchThreshold && lockMode != 1) {
                        touchMode = 3;
                    } else if (minPlayHeadDistance <= touchThreshold) {
                        touchMode = 1;
                    } else if (minSelectedAreaDistance <= touchThreshold && lockMode != 1) {
                        touchMode = 4;
                    } else if (minMarkerDistance <= touchThreshold) {
                        touchMode = 2;
                    } else {
                        touchMode = 0;
                    }
                } else {
                    touchMode = 0;
                }

                return routeTouch(motionEvent);
            }

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger during the gesture hands this and later events to the waveform.
                if (motionEvent.getPointerCount() > 1) {
                    touchMode = 0;
                }
                return routeTouch(motionEvent);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Routes before resetting, so the chosen target receives the end of its own
                // gesture.
                boolean handled = routeTouch(motionEvent);
                touchMode = 0;

                return handled;
            default:
                break;
        }

        // Other actions are consumed without being forwarded.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent msg) {
        // Children never receive touches directly; everything goes through onTouchEvent and
        // routeTouch.
        return true;
    }

    public final boolean routeTouch(MotionEvent motionEvent) {
        switch (touchMode) {
            case 0:
                return waveform.onTouchEvent(motionEvent);
            case 1:
                return playHead.onTouchEvent(motionEvent);
            case 2:
                return markers.get(activeMarker).onTouchEvent(motionEvent);
            case 3:
                return fadeInOut.onTouchEvent(motionEvent);
            case 4:
                return selectedArea.onTouchEvent(motionEvent);
            default:
                // An unknown mode leaves the event unhandled.
                return false;
        }
    }
}
