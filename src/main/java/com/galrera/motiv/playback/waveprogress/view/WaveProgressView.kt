/*
 * Renders a waveform as rounded bars that are coloured as played or unplayed around a progress
 * position, and turns taps and horizontal drags into seeks. Loading, sample data and the drawing
 * loop live in a WaveformController, which receives this view as its WaveProgressDelegate. The
 * view's own state is barStep, offset and progressPx, and the drawing callbacks read all three.
 * The callbacks also reuse a single Path and a set of RectF objects for every bar. onTouchEvent
 * tracks one gesture at a time in touchState, which is reset on each ACTION_DOWN.
 */
package com.galrera.motiv.playback.waveprogress.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.galrera.motiv.R
import waveform2.ThreadedWaveformLoader
import waveform3.WaveformControl
import waveform3.WaveformController
import kotlin.math.roundToInt

class WaveProgressView(context: Context, attrs: AttributeSet) : View(context, attrs), WaveProgressDelegate {
    /**
     * These are scratch objects that every bar overwrites. Drawing therefore allocates nothing,
     * and their contents only mean something during a single draw call.
     */
    val path: Path = Path()
    val topLeftCorner: RectF = RectF()
    val topRightCorner: RectF = RectF()
    val bottomLeftCorner: RectF = RectF()
    val bottomRightCorner: RectF = RectF()
    val bounds: RectF = RectF()
    val touchState: TouchState = TouchState()

    /**
     * Slot width per sample, measured in strokeWidth units. barStep * strokeWidth gives the slot
     * width in pixels.
     */
    var barStep: Double = 0.0
    /**
     * Amount cut from each bar's right edge so that neighbouring bars leave a gap. It is 3 until
     * updateBarLayout sets it to half a slot.
     */
    var offset: Float = 3f
    val controller: WaveformControl = WaveformController(this, ThreadedWaveformLoader())
    var playedColor: Int = 0
    /**
     * The x pixel up to which bars use playedPaint.
     */
    var progressPx: Float = 0f
    var strokeWidth: Float = 0f
    var unplayedColor: Int = 0
    val unplayedPaint: Paint
    val playedPaint: Paint

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.WaveProgressView)
        playedColor = context.getColor(R.color.wave_progress_color)
        unplayedColor = context.getColor(R.color.wave_progress_default_color)
        // Index 1 of the styleable overrides the played colour and index 0 the unplayed one. Each
        // override applies only when the attribute is present.
        if (array.hasValue(1)) {
            playedColor = array.getColor(1, playedColor)
        }
        if (array.hasValue(0)) {
            unplayedColor = array.getColor(0, unplayedColor)
        }
        array.recycle()
        val dm = context.resources.displayMetrics
        // 1.5dp in pixels, so a density of 2 gives 3px.
        strokeWidth = 1.5f * dm.density

        unplayedPaint = Paint()
        unplayedPaint.color = unplayedColor
        unplayedPaint.strokeWidth = strokeWidth

        playedPaint = Paint()
        playedPaint.color = playedColor
        playedPaint.strokeWidth = strokeWidth
        setWillNotDraw(false)
        setBackground(null as Drawable?)
        // Before layout, width is 0, so this yields 0 when samples exist and 3 * strokeWidth when
        // there are none.
        barStep = computeBarStep()
    }

    /**
     * Only rounds the touch x. The controller maps x and the view width to a progress value.
     */
    private fun seekToX(view: WaveProgressView, event: MotionEvent) {
        val x = event.x
        val round = x.roundToInt()
        val width = view.width
        view.controller.updateProgress(width, round)
    }

    /**
     * One peak per three stroke widths along the longer side. For example, 1080px / (3 * 3px) =
     * 120. Before layout the value is 0.
     */
    private val maxPeaks: Int
        get() = (Math.max(width, height) / (3.toFloat() * strokeWidth)).toInt()

    /**
     * The position fraction is scaled to the width. For example, 30000 of 120000 on 1080px gives
     * 270px. Float division means a duration of 0 yields NaN (all bars unplayed) or Infinity (all
     * played).
     */
    override fun setPosition(pos: Int, duration: Int) {
        progressPx = pos.toFloat() / duration.toFloat() * width.toFloat()
        invalidate()
    }

    /**
     * The radius is half the bar height, with a minimum of 2. The top half spans y - radius to y
     * and the bottom half spans y to y + radius. A barHeight of 10 therefore covers y - 5 to y +
     * 5, while a barHeight of 2 still covers 4px.
     */
    override fun drawBar(canvas: Any, x: Float, y: Float, barHeight: Float) {
        val radius = (1.0f * barHeight / 2.toFloat()).let { if (it < 2.0f) 2.0f else it }
        // The right edge is x plus the slot width minus offset. With a 6px slot and an offset of
        // 3, the bar covers x to x + 3.
        val right = barStep.toFloat() * strokeWidth + x - offset
        // The colour depends only on the bar's left edge.
        val paint = pickPaint(x)
        drawRoundedTopBar((canvas as Canvas), x, y - radius * 1.0f, right, y, paint)
        drawRoundedBottomBar(canvas, x, y + 0.0f, right, y + radius * 1.0f, paint)
    }

    /**
     * Draws only the part below the centre line, using the same radius and right edge as drawBar.
     */
    override fun drawLowerHalf(canvas: Any, x: Float, y: Float, barHeight: Float) {
        val radius = (1.0f * barHeight / 2.toFloat()).let { if (it < 2.0f) 2.0f else it }
        val right = barStep.toFloat() * strokeWidth + x - offset
        drawRoundedBottomBar(
            canvas as Canvas,
            x,
            y + 0.0f,
            right,
            radius * 1.0f + y + 0.0f,
            pickPaint(x)
        )
    }

    /**
     * Recomputes the slot from the current width and sample count, resets offset to half a slot,
     * then redraws.
     */
    override fun updateBarLayout(dirtyFlags: Int) {
        barStep = computeBarStep()
        offset = (barStep * strokeWidth / 2).toFloat()
        invalidate()
    }

    /**
     * Mirror of drawLowerHalf: only the part above the centre line is drawn.
     */
    override fun drawUpperHalf(canvas: Any, x: Float, y: Float, barHeight: Float) {
        val radius = (1.0f * barHeight / 2.toFloat()).let { if (it < 2.0f) 2.0f else it }
        val top = y - radius * 1.0f
        drawRoundedTopBar(
            canvas as Canvas,
            x,
            top,
            barStep.toFloat() * strokeWidth + x - offset,
            y,
            pickPaint(x)
        )
    }

    /**
     * With samples, the result is width / strokeWidth / sampleCount, so the slots fill the width
     * exactly. For example, 1080 / 3 / 360 = 1.0, which is a 3px slot.
     */
    fun computeBarStep(): Double {
        val sampleCount = controller.getWaveformData().getSampleCount()
        val v = if (sampleCount != 0) {
            width.toDouble() * 1.0f / strokeWidth / sampleCount
        } else {
            (3 * strokeWidth).toDouble()
        }
        return v
    }

    /**
     * These four accessors forward to the controller. setProgress seeks rather than setting a
     * field.
     */
    fun getMax(): Int {
        return controller.getDuration()
    }

    fun setMax(value: Int) {
        controller.setDuration(value)
    }

    fun getProgress(): Int {
        return controller.getProgress()
    }

    fun setProgress(value: Int) {
        controller.seekTo(value)
    }

    /**
     * Square top corners and rounded bottom corners. Each corner arc sits in an 8px box, which
     * gives a 4px radius that matches the 4px insets on the straight edges.
     */
    fun drawRoundedBottomBar(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        bounds.left = left
        bounds.top = top
        bounds.right = right
        bounds.bottom = bottom

        bottomRightCorner.set(bounds.right - 8.0f, bounds.bottom - 8.0f, bounds.right, bounds.bottom)
        bottomLeftCorner.set(bounds.left, bounds.bottom - 8.0f, bounds.left + 8.0f, bounds.bottom)
        path.reset()
        path.moveTo(bounds.left, bounds.top)
        path.lineTo(bounds.right, bounds.top)
        path.lineTo(bounds.right, bounds.bottom - 4.0f)
        // arcTo joins the current point to the arc's start with a line, so the outline stays one
        // connected shape.
        path.arcTo(bottomRightCorner, 0.0f, 90.0f)
        path.lineTo(bounds.left + 4.0f, bounds.bottom)
        path.arcTo(bottomLeftCorner, 90.0f, 90.0f)
        path.lineTo(bounds.left, bounds.top)
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Counterpart of drawRoundedBottomBar: the top corners are rounded and the bottom corners are
     * square.
     */
    fun drawRoundedTopBar(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        bounds.left = left
        bounds.top = top
        bounds.right = right
        bounds.bottom = bottom

        topRightCorner.set(bounds.right - 8.0f, bounds.top, bounds.right, bounds.top + 8.0f)
        topLeftCorner.set(bounds.left, bounds.top, bounds.left + 8.0f, bounds.top + 8.0f)
        path.reset()
        path.moveTo(bounds.left + 4.0f, bounds.top)
        path.lineTo(bounds.right - 4.0f, bounds.top)
        path.arcTo(topRightCorner, -90.0f, 90.0f)
        path.lineTo(bounds.right, bounds.bottom)
        path.lineTo(bounds.left, bounds.bottom)
        path.lineTo(bounds.left, bounds.top + 4.0f)
        path.arcTo(topLeftCorner, 180.0f, 90.0f)
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * With a length of 0 no decode is started. The controller only gets the sample count.
     */
    fun loadWaveform(uri: Uri, length: Long) {
        if (length != 0L) {
            controller.loadAudio(uri, length, maxPeaks)
        } else {
            controller.setSampleCount(maxPeaks)
        }
    }

    /**
     * A bar is played only once progress is non-zero and its left edge is at or before progressPx.
     * At progress 0 even the bar at x = 0 is unplayed.
     */
    fun pickPaint(x: Float): Paint {
        return if (progressPx != 0.0f && progressPx >= x) playedPaint else unplayedPaint
    }

    /**
     * Resets the controller's sample count to maxPeaks, which depends on the view's current size.
     */
    fun reloadPeaks() {
        controller.setSampleCount(maxPeaks)
    }

    /**
     * Nothing is drawn until the controller reports ready. The slot width is passed in pixels.
     */
    override fun onDraw(canvas: Canvas) {
        if (!controller.isReady()) {
            return
        }
        controller.drawWaveform(
            canvas,
            controller.getWaveformData(),
            this.barStep * strokeWidth,
            width,
            height,
            (0 * strokeWidth)
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!controller.isEnabled()) {
            return false
        }
        val actionMasked = event.actionMasked
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_MOVE) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    return false
                }
                if (!touchState.horizontalDrag && !touchState.verticalDrag) {
                    controller.beginDrag()
                    seekToX(this, event)
                    controller.refresh()
                } else if (!touchState.horizontalDrag) {
                    return false
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                    controller.refresh()
                }
            } else {
                if (!touchState.horizontalDrag && !touchState.verticalDrag) {
                    if (Math.abs(event.x - touchState.downX) > (height / 2)) {
                        // Stops the parent, for example a scrolling list, from taking over the
                        // gesture while scrubbing. The flag is cleared again on ACTION_UP.
                        parent.requestDisallowInterceptTouchEvent(true)
                        controller.beginDrag()
                        touchState.horizontalDrag = true
                    } else if (Math.abs(event.y - touchState.downY) > (height / 2)) {
                        touchState.verticalDrag = true
                    }
                }
                if (!touchState.horizontalDrag) {
                    return !touchState.verticalDrag
                }
                seekToX(this, event)
                return true
            }
        } else {
            touchState.downX = event.x.toInt()
            touchState.downY = event.y.toInt()
            touchState.horizontalDrag = false
            touchState.verticalDrag = false
        }
        return true
    }

    /**
     * The listener is stored by the controller, not by the view.
     */
    fun setWaveProgressChangeListener(waveProgressChangeListener: WaveProgressDelegate.ProgressChangeListener) {
        controller.setListener(waveProgressChangeListener)
    }

    /**
     * State of the current gesture. At most one drag flag becomes true per gesture, because both
     * are only set while both are false. downX and downY are truncated to whole pixels.
     */
    inner class TouchState {
        var downX: Int = 0
        var downY: Int = 0
        var horizontalDrag: Boolean = false
        var verticalDrag: Boolean = false

    }
}
