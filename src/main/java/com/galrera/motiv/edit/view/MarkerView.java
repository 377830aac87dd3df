/*
 * Draws one timeline marker as a vertical line topped by a diamond, with optional red triangle
 * flags, and lets the user drag it in time. ACTION_DOWN starts a drag. Each ACTION_MOVE past the
 * 10-unit threshold goes through moveMarker, which turns the finger x into a scrolled position and
 * scrolls the waveform near either edge. moveMarker then clamps the time between neighbour bounds
 * cached in the shared EditUiView and reports the move. ACTION_UP commits the new time into
 * timeStamp, records the action, clears the cached bounds and updates the add buttons. touchHelper
 * is not created here and must be assigned before the first touch event, because onTouchEvent
 * passes every event to it before its own switch.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.galrera.motiv.R;

import java.util.List;

import app.editor.MarkerDispatcher;
import app.editor.MarkerEvents;
import app.editor.TimelineView;
import app.table.Record;
import app.oblanex.FirmwareParser;

public class MarkerView extends TimelineView {
    public String markerName;
    public Context context;

    public MarkerListener markerListener;
    public MarkerEvents editListener;

    public Paint linePaint;
    public Paint markerPaint;

    /**
     * Horizontal position without the left inset: onDraw draws it at markerXPosition + minSpacing
     * and recomputes it from currentTime on every frame.
     */
    public float markerXPosition;
    
    /**
     * A long press opens the delete context menu for this marker and selects it; a single tap
     * reports the tap. The casts require markerListener to be an EditUiView.MarkerHandler and
     * editListener a MarkerDispatcher.
     */
    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            // When zoomed, the menu is anchored at the touch x shifted left by minSpacing. At zoom
            // 1 it uses this marker's stored x from editUiView.markerViews shifted right by
            // minSpacing, so markerIndex must index that list.
            float longPressMx = motionEvent.getX();
            EditUiView editUiView = ((EditUiView.MarkerHandler) markerListener).editUiView;
            if (zoomFactor != 1) {
                longPressMx = longPressMx  - minSpacing;
            } else {
                longPressMx = editUiView.markerViews.get(markerIndex).getMarkerXPosition() + minSpacing;
            }
            // The menu is hidden first so a menu already open for another marker is reset before
            // it is reconfigured and shown again.
            editUiView.hideContextMenu();
            editUiView.contextMenu.initMarkerPosition(editUiView.duration, editUiView.mipMapLevel, timelineWidth);
            editUiView.contextMenu.setContextMenuListener(editUiView.contextMenuListener);
            editUiView.contextMenu.setType(0);
            editUiView.contextMenu.setMarkerNum(markerIndex);
            editUiView.contextMenu.setText(editUiView.getResources().getString(R.string.txt_delete_button));
            editUiView.contextMenu.setVisibility(View.VISIBLE);
            editUiView.contextMenuVisible = true;
            editUiView.contextMenu.updatePosition(longPressMx);
            editUiView.highlightMarker(markerIndex);
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning false lets touchHelper report ACTION_DOWN as unhandled, so it falls
            // through to the switch in onTouchEvent and starts the drag there.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            ((MarkerDispatcher) editListener).onMarkerSelected(markerIndex);
            // Returning true makes onTouchEvent return at once for a tap's ACTION_UP, so the
            // release branch of its switch does not run for a tap.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // False here and in onScroll lets move events reach the ACTION_MOVE branch, which does
            // the dragging.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return false;
        }
    };

    //handles the marker being moved
    public final void moveMarker(MotionEvent motionEvent) {
        // Holds the x of the last handled move, which onTouchEvent compares with the next move
        // when the marker is at its right-hand limit.
        touchDownX = motionEvent.getX();
        //find x location of the marker relative to where the scroll is
        markerXPosition = touchDownX + getScrollX() - minSpacing;
        EditUiView editUiView = ((EditUiView.MarkerHandler) markerListener).editUiView;
        //move screen if marker is moved to the right hand side
        if (touchDownX > getWidth() * 0.9f - minSpacing) {
            float distX = getWidth() - touchDownX;

        	markerXPosition += Math.abs(distX);
        	if (markerXPosition > playheadX) {
        		markerXPosition = playheadX;
        	}
            	editUiView.waveform.scrollWaveform(Math.abs(distX));
        //move screen if marker is moved to the left hand side
        } else if (minSpacing > touchDownX * 0.5f)  {
            markerXPosition -= touchDownX;
            if (markerXPosition < 0) {
                markerXPosition = 0;
            }
            editUiView.waveform.scrollWaveform(-touchDownX);
        }
        
        float time = pixelsToMs(markerXPosition);

        //keep the marker at least a second away from its neighbours
        float[] bounds = editUiView.coordinates;
        // Bounds are worked out once per drag and reused until ACTION_UP clears shouldRestore,
        // so they reflect the neighbours at drag start. The marker stays 1000 ms clear of each
        // neighbour: with neighbours at 5000 and 9000 ms it may move within 6000..8000 ms.
        if (!editUiView.shouldRestore) {
            List<Record> markers = editUiView.getMarkerList();
            int lastIndex = markers.size() - 1;
            // A single marker gets the whole range from 0 to duration. Otherwise the last and
            // first markers each have only one neighbour to keep clear of.
            if (lastIndex == 0) {
                bounds[0] = 0;
                bounds[1] = editUiView.duration;
            } else if (markerIndex == lastIndex) {
                bounds[0] = markers.get(markerIndex - 1).timestamp + 1000L;
                bounds[1] = editUiView.duration;
            } else if (markerIndex == 0) {
                bounds[0] = 0;
                bounds[1] = markers.get(markerIndex + 1).timestamp - 1000L;
            } else {
                bounds[0] = markers.get(markerIndex - 1).timestamp + 1000L;
                bounds[1] = markers.get(markerIndex + 1).timestamp - 1000L;
            }
            // The 1000 ms gaps can push bounds outside the clip, so both ends are clamped into
            // 0..duration.
            if (bounds[0] < 0) {
                bounds[0] = 0;
            }
            if (bounds[1] > editUiView.duration) {
                bounds[1] = editUiView.duration;
            }
            editUiView.shouldRestore = true;
        }

        // Clamps the dragged time into the bounds: with bounds 6000..8000, a time of 8400 becomes
        // 8000. trimStartOffset carries the clamped value.
        if (time < bounds[0]) {
            editUiView.trimStartOffset = bounds[0];
        } else if (time > bounds[1]) {
            editUiView.trimStartOffset = bounds[1];
        } else {
            editUiView.trimStartOffset = time;
        }

        // currentTime is what onDraw uses to place the marker, and what ACTION_UP commits into
        // timeStamp.
        currentTime = (long) editUiView.trimStartOffset;

        ((MarkerDispatcher) editListener).onMarkerMoved(markerIndex, currentTime);

        invalidate();
    }

    /**
     * Subtracts both the inset and the current scroll: at markerXPosition 300, minSpacing 20 and
     * scroll 100 it returns 180.
     */
    public int getScrolledValue() {
        return (int) (markerXPosition - minSpacing - getScrollX());
    }

    @Override
    public void setScrollDistAfterOrientationChange(int scrollDist) {
        // Scrolls back to 0 first, so scrollDist becomes the absolute scroll and not one added to
        // the old offset.
        scrollBy(-computeHorizontalScrollOffset(), 0);
        scrollBy(scrollDist, 0);
    }

    public void realignScroll() {
        // The scroll is reset only when the cached timelineWidth no longer matches the measured
        // width.
        if (timelineWidth != getMeasuredWidth()) {
            scrollBy(-computeHorizontalScrollOffset(), 0);
        }
    }

    public float getMarkerXPosition() {
        return markerXPosition;
    }

    public float touchDownX;

    public List<Float> flagPositions;

    public boolean flagsDirty;
    public long timeStamp;
    public GestureDetectorCompat touchHelper;

    public boolean dragging;

    public float downX;
    public float downY;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes both colours stay 0, which Android reads as fully transparent.
        int fillColor = 0;
        int flagColor = 0;
        TypedArray a;
        if (attrs != null) {
            // Index 0 of the attribute set gives the line colour and index 3 the diamond colour.
            // Index 1 is read but its value is not kept.
            a = context.obtainStyledAttributes(attrs, FirmwareParser.ATTR_SET);
            if (a != null) {
                fillColor = a.getColor(0,
                        context.getColor(R.color.color_blue));
                flagColor = a.getColor(3,
                        context.getColor(R.color.color_white));
                a.getColor(1,
                        context.getColor(R.color.color_blue));
                a.recycle();
            }
        }
        this.context = context;
        
        linePaint = createPaint(fillColor);
        linePaint.setStrokeWidth(scaledMargin / 2.0f);
        markerPaint = createPaint(flagColor);
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL);
        markerColor = flagColor;
        setBackground(null);

        // Marker geometry comes from one dimension: a height of 30 gives markerTop 15 and
        // markerSize 20.
        final int height = getResources().getDimensionPixelSize(R.dimen.edit_dummy_view_height);
        int margin = height / 2;
        markerTop = margin;  // y position of the marker diamond's centre
        markerSize = (int) (height / 1.5f);  // marker diamond width
    }

    public void setMarkerListener(MarkerListener l) {
        markerListener = l;
    }

    /**
     * markerIndex must match this marker's place in the EditUiView marker list, because drag
     * bounds read the neighbours at markerIndex - 1 and + 1.
     */
    public void setCurrentPosition(int index) {
        markerIndex = index;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public void zoomIn(float timeX, float touchOffset) {
        super.zoomIn(timeX, touchOffset);
        invalidate();
    }

    @Override
    public void zoomOut(float offset, float zoomFactor) {
        super.zoomOut(offset, zoomFactor);
        // After zooming out the scroll is reset to 0.
        scrollBy(-computeHorizontalScrollOffset(), 0);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float scaledMx;
        final int endY = canvas.getHeight();
        // Flags are drawn for a single frame: after drawing, flagsDirty is cleared and
        // flagPositions emptied, so callers must refill the list and set the flag again to redraw
        // them.
        if (flagsDirty) {
            Paint paintFlag = createPaint(Color.RED);
            markerPaint.setAntiAlias(true);
            markerPaint.setStyle(Paint.Style.FILL);

            //draw all flag locations
            for (float x : flagPositions) {
                // markerSize / 3 is integer division: a markerSize of 20 gives flagSize 6. Each
                // flag is a triangle with its apex at markerTop and its base 6 below.
                float flagSize = markerSize / 3;
                float flagBottom = markerTop + flagSize;
                Path flagPath = new Path();
                flagPath.moveTo(x, flagBottom - flagSize);
                flagPath.lineTo(x - flagSize, flagBottom);
                flagPath.lineTo(x + flagSize, flagBottom);
                flagPath.lineTo(x, flagBottom - flagSize);
                flagPath.close();
                canvas.drawPath(flagPath, paintFlag);
            }

            flagsDirty = false;
            flagPositions.clear();
        }

        // Long arithmetic: currentTime 2500 with timeScale 100 gives markTime 250, which
        // offsetForTime turns into an x.
        long markTime = timeScale * currentTime / 1000L;

        // A marker whose currentTime equals cachedTime is pinned at playheadX instead of its
        // computed offset.
        if (currentTime == cachedTime) {
            markerXPosition = playheadX;
        } else {
            markerXPosition = offsetForTime(markTime);
        }

            // Adds the inset back to get canvas x; the line runs from the diamond centre to the
            // bottom of the view.
            scaledMx = markerXPosition + minSpacing;

            canvas.drawLine(scaledMx, markerTop, scaledMx, endY, linePaint);

            // diamond centred on the top of the marker line
            float halfSize = markerSize / 2;
            Path markerPath = new Path();
            markerPath.moveTo(scaledMx, markerTop + halfSize);
            markerPath.lineTo(scaledMx - halfSize, markerTop);
            markerPath.lineTo(scaledMx, markerTop - halfSize);
            markerPath.lineTo(scaledMx + halfSize, markerTop);
            markerPath.lineTo(scaledMx, markerTop + halfSize);
            markerPath.close();
            canvas.drawPath(markerPath, markerPaint);
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // screenSize tracks the current view width on every resize.
        screenSize = w;
    }

    public float markerTop;

    public int markerColor;
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A consumed gesture (a tap) skips the drag handling entirely.
        if (touchHelper.onTouchEvent(motionEvent)) {
            return true;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float distance = dpDistance(downX, downY, motionEvent.getX(), motionEvent.getY());
                    // No move happens until the finger is more than 10 units (by dpDistance) from
                    // the down point, so small jitters during a tap do not shift the marker.
                    if (distance > 10) {
                        // When scrolled, the marker moves while left of playheadX; once there it
                        // moves only if the finger goes left of the last handled x. When
                        // unscrolled, the finger must stay strictly between minSpacing and
                        // playheadX + minSpacing.
                        if (getScrollX() != 0) {
                            if (markerXPosition < playheadX) {
                                moveMarker(motionEvent);
                            } else if (motionEvent.getX() < touchDownX) {
                                moveMarker(motionEvent);
                            }
                        } else {
                            if (motionEvent.getX() < playheadX + minSpacing && motionEvent.getX() > minSpacing) {
                                moveMarker(motionEvent);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The old timeStamp is saved before it is overwritten, so recordMarkerAction
                    // gets both the old and the new time.
                    long ts = timeStamp;
                    timeStamp = currentTime;
                    ((MarkerDispatcher) editListener).onVisibilityChanged(markerIndex, false);

                    EditUiView editUiView = ((EditUiView.MarkerHandler) markerListener).editUiView;
                    // Clearing shouldRestore makes the next drag recompute its bounds from the
                    // neighbours' current times.
                    editUiView.shouldRestore = false;
                    editUiView.trimStartOffset = 0;
                    editUiView.recordMarkerAction(1, markerIndex, ts, currentTime, null);
                    editUiView.handler.postDelayed(editUiView.hideTimeStamp, 1000L);
                    // Add buttons are re-evaluated for the playhead position, since moving a
                    // marker can free or take that spot.
                    if (!editUiView.isPositionAvailable(editUiView.playHead.getPlayHeadPosition())) {
                        editUiView.disableAddButtons();
                    } else {
                        editUiView.enableAddButtons();
                    }
                    if (editUiView.enhanceEnabled) {
                        // With enhanceEnabled, playback is moved to the marker's new time.
                        editUiView.bridge.player.seekTo(currentTime);
                    }

                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin for the move threshold above.
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                dragging = true;
                ((MarkerDispatcher) editListener).onVisibilityChanged(markerIndex, true);
                break;
        }

        // Always consuming keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    public String getMarkerName() {
        return markerName;
    }

    public void setMarkerName(String name) {
        markerName = name;
    }

    public int markerIndex;
    public int markerSize;

    public long cachedTime;
    public long currentTime;

    public interface MarkerListener {
    }
}
