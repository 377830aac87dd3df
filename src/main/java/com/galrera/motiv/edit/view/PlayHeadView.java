/*
 * Draws the playback position as a full-height line with a diamond at its bottom, and lets the
 * user drag it. ACTION_DOWN pauses playback. Each ACTION_MOVE past the 10-unit threshold runs
 * moveHead, which scrolls the waveform near either edge and keeps clear of the end while loop
 * repeat is on. moveHead then updates the loop panel position, the add buttons, the
 * PlayDurationView label and playHeadTime. ACTION_UP seeks the player and hides the label after a
 * second. scrollRange follows the visible window [scroll x, scroll x + screenSize] through
 * setScrollDis, onScrollChanged and onSizeChanged.
 */
package com.galrera.motiv.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galrera.motiv.R;

import app.editor.TimelineView;
import app.oblanex.FirmwareParser;

public class PlayHeadView extends TimelineView {
	public float scrollDistance;
	public float touchStartX;
	public PlayHeadListener listener;
	public float headX;
	    
    public PlayHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);

		 setBackground(null);
		 int strokeColor = 0;
		 TypedArray a;
		 if (attrs != null) {
			 a = context.obtainStyledAttributes(attrs, FirmwareParser.ATTR_SET);
			 if (a != null) {
				 strokeColor = a.getColor(0,
						context.getColor(R.color.color_red));
				 a.recycle();
			 }
		 }

		 linePaint = createPaint(strokeColor);
		 linePaint.setStrokeWidth(scaledMargin);
		 // Starts as [0, screenSize] and is recomputed once onSizeChanged knows the real width.
		 scrollRange = new float[2];
		 scrollRange[0] = 0;
         scrollRange[1] = screenSize;
    }

    public void setPlayHeadListener(PlayHeadListener l) {
    	listener = l;
    }

 	@Override
 	public void setScrollDis(float distance) {
		super.setScrollDis(distance);
        // The new left edge uses scrollDistance before it is increased: from 100 and a distance of
        // 50 the range becomes [150, 150 + screenSize], then scrollDistance becomes 150.
        scrollRange[0] = scrollDistance + distance;
        scrollRange[1] = scrollRange[0] + screenSize;
		scrollDistance += distance;
        checkScrollRange();
 	}

    public final void checkScrollRange() {
        // The left edge is kept at 0 or more, and the right edge at least one screen width.
        if (scrollRange[0] < 0) {
            scrollRange[0] = 0;
        }
        if (scrollRange[1] < screenSize) {
            scrollRange[1] = screenSize;
        }
    }

	public long getPlayHeadPosition() {
		return playHeadTime;
	}

	public long getTimeInMs() {
		return playHeadTime;
	}

	public final void moveHead(MotionEvent motionEvent) {
		touchStartX = motionEvent.getX();
        //find x location of the play head relative to where the scroll is
        headX = touchStartX + getScrollX() - minSpacing;
        EditUiView editUiView = ((EditUiView.PlayHeadHandler) listener).editUiView;
        //move screen if the play head is moved to the right hand side
        if (touchStartX > getWidth() * 0.9f + minSpacing - 5) {
            float distX = getWidth() - touchStartX;

        	headX += Math.abs(distX);
        	if (headX > playheadX) {
        		headX = playheadX;
        	}
        	editUiView.waveform.scrollWaveform(Math.abs(distX));
        } else if (touchStartX < minSpacing + 5) {
        	headX -= touchStartX;
        	
        	if (headX < 0) {
        		headX = 0;
        	}
        	editUiView.waveform.scrollWaveform(-touchStartX);
        }
		// don't let the play head move to the very end,
		// only when loop editing is on.
		if (editUiView.loopPanel.repeatEnabled) {
			float posOffset = pixelsToMs(headX);
			long tlDur = this.duration;
			int scaledCurPos = (int) ((posOffset / tlDur) * 100);
			if (scaledCurPos >= 99) {
				headX = offsetForTime((tlDur / 100 * 99) * timeScale / 1000);
			}
		}
		float curPos = headX;
		float time = pixelsToMs(curPos);
		editUiView.loopPanel.playPosition = (long) time;
		if (!editUiView.isPositionAvailable((long) time)) {
			editUiView.disableAddButtons();
		} else {
			editUiView.enableAddButtons();
		}
		editUiView.playDuration.setPositionText((int) time);
		editUiView.playDuration.moveBox(curPos, 0);
		editUiView.showPlayDuration();
		// playHeadTime is derived from headX through fractionToOffset and unitsToMs, separately
		// from the pixelsToMs time that the label and loop panel receive.
		playHeadTime = (long) unitsToMs(fractionToOffset(headX));
		invalidate();
	}
	 @Override
	 public void onDraw(Canvas canvas) {
		 // headX is rebuilt from playHeadTime on every draw, so the x set by moveHead lasts only
		 // until the next frame.
		 long ts = playHeadTime * timeScale / 1000;
		 headX = offsetForTime(ts);
		 int height = canvas.getHeight();
		 float playHeadLabelX = headX;
		 float triWidth = 6;
		 final float triHeight = 18;

		 float scaledLineSize = linePaint.getStrokeWidth();
		 playHeadLabelX += minSpacing;

		 canvas.drawLine(playHeadLabelX, 0, playHeadLabelX,
				 		 canvas.getHeight(), linePaint);
		 // The diamond scales with the stroke width: a stroke of 4 gives triWidth 12 and
		 // halfHeight 36.
		 triWidth = (triWidth * scaledLineSize) / 2;
		 float halfHeight = scaledLineSize * triHeight / 2;

		 // diamond centred on the bottom of the play head line
		 Path path = new Path();
		 path.moveTo(playHeadLabelX, height + halfHeight);
		 path.lineTo(playHeadLabelX - triWidth, height);
		 path.lineTo(playHeadLabelX, height - halfHeight);
		 path.lineTo(playHeadLabelX + triWidth, height);
		 path.lineTo(playHeadLabelX, height + halfHeight);
		 path.close();
		 canvas.drawPath(path, linePaint);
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
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The window follows the new scroll x, then gets the same clamping as checkScrollRange.
        scrollRange[0] = l;
        scrollRange[1] = screenSize + scrollRange[0];
        if (scrollRange[0] < 0) {
            scrollRange[0] = 0;
        }
        if (scrollRange[1] < screenSize) {
            scrollRange[1] = screenSize;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        screenSize = w;
        // Uses the accumulated scrollDistance as the left edge with the new width.
        scrollRange[0] = scrollDistance;
        scrollRange[1] = w + scrollRange[0];
        checkScrollRange();
    }

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Release seeks playback to the dragged position and schedules
				// hidePlayDuration after 1 s.
				long time = (long) pixelsToMs(headX);
				EditUiView editUiView = ((EditUiView.PlayHeadHandler) listener).editUiView;
				editUiView.loopPanel.playPosition = time;
				editUiView.bridge.player.seekToIndex((int) time);
				editUiView.handler.postDelayed(editUiView.hidePlayDuration, 1000L);
				dragging = false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			downX = motionEvent.getX();
			downY = motionEvent.getY();
			dragging = true;
			((EditUiView.PlayHeadHandler) listener).editUiView.bridge.player.pausePlayback();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				((EditUiView.PlayHeadHandler) listener).editUiView.showPlayDuration();
				float distance = dpDistance(downX, downY, motionEvent.getX(), motionEvent.getY());
				if (distance > 10) {
					if (getScrollX() != 0 ) {
						// Same movement rules as a marker: when scrolled, the head moves while
						// left of playheadX, or at the limit only leftward; when unscrolled, the
						// finger must stay strictly between minSpacing and playheadX + minSpacing.
						if (headX < playheadX) {
							moveHead(motionEvent);
						} else if (motionEvent.getX() < touchStartX) {
							moveHead(motionEvent);
						}
					} else {
                        if (motionEvent.getX() < playheadX + minSpacing &&
                                motionEvent.getX() > minSpacing) {
                            moveHead(motionEvent);
                        }
					}
				}
			}
		}
		// Always consuming keeps the rest of the gesture coming to this view.
		return true;
	}

	public interface PlayHeadListener {
	}
	public Paint linePaint = null;
    public long duration;
    public long playHeadTime;
    public float[] scrollRange;

    public void setDoubleTapPosition(float mx) {
    	// Clamps the tap into 0..playheadX: a tap at 10 with minSpacing 20 gives -10, which
    	// becomes 0.
    	headX = mx - minSpacing;
    	if (headX < 0) {
    		headX = 0;
    	} else if (headX > playheadX) {
    		headX = playheadX;
    	}
        playHeadTime = (long) unitsToMs(fractionToOffset(headX));
    	EditUiView editUiView = ((EditUiView.PlayHeadHandler) listener).editUiView;
    	if (!editUiView.isPositionAvailable(playHeadTime)) {
    		editUiView.disableAddButtons();
    	} else {
    		editUiView.enableAddButtons();
    	}
    	editUiView.loopPanel.playPosition = playHeadTime;
    	editUiView.playDuration.setPositionText((int) playHeadTime);
    	editUiView.playDuration.moveBox(headX, 0);
    	editUiView.showPlayDuration();
    	// Unlike a drag, the label is hidden after 1 s and the player seeks straight away, in the
    	// same call.
    	editUiView.handler.postDelayed(editUiView.hidePlayDuration, 1000L);
    	editUiView.bridge.player.seekToIndex((int) playHeadTime);
    	invalidate();
    }
    public void setPlayHeadPosition(long positionMs) {
    	long ts = positionMs * timeScale / 1000;
    	playHeadTime = positionMs;
    	headX = offsetForTime(ts);
    	// A position past playheadX still updates playHeadTime and headX but requests no redraw.
    	if (headX > playheadX) {
    		return;
    	}
    	invalidate();
    }

	public float downX;
	public float downY;
	public boolean dragging;
}
