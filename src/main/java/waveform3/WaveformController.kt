/*
 * Drives a waveform progress view: it asks a loader for waveform data, stores the result, draws
 * bars for it and turns pixel drags into playback positions. The constructor registers the
 * controller as the loader's listener. onLoaded later replaces waveformData, sets ready and tells
 * the view how many bars to lay out, and setSampleCount takes the same path with an all-zero
 * placeholder. seekTo, updateProgress and the getters share progress and duration, and drag and
 * refresh events are forwarded to the fragment behind the listener.
 */
package waveform3

import android.net.Uri
import app.audio2.RecordingFragment
import com.galrera.motiv.playback.waveprogress.view.WaveProgressDelegate
import waveform2.ThreadedWaveformLoader
import waveform2.WaveformLoader
import waveformdata.WaveformData
import kotlin.math.roundToInt

class WaveformController(@JvmField val view: WaveProgressDelegate, source: WaveformLoader) : WaveformControl, WaveformLoader.LoadCallback {
    @JvmField
    val source: WaveformLoader

    @JvmField
    var progress = 0

    @JvmField
    var duration = 0

    @JvmField
    var ready = false

    @JvmField
    var enabled = false

    @JvmField
    var waveformData: WaveformData

    @JvmField
    var listener: WaveProgressDelegate.ProgressChangeListener? = null

    override fun loadAudio(data: Uri, maxSamplePerPixel: Long, pixels: Int) {
        source.start2(data, maxSamplePerPixel, pixels)
    }

    /**
     * Returns 0 past the end of a channel, so a channel shorter than the sample count draws flat
     * bars instead of throwing.
     */
    fun valueAt(data: List<Float>, i: Int): Float {
        return if (i < data.size) data[i] else 0.0f
    }

    override fun onLoaded(waveformData: WaveformData) {
        this.waveformData = waveformData
        ready = true
        view.updateBarLayout(waveformData.getSampleCount())
    }

    override fun onError() {}

    override fun getProgress(): Int {
        return progress
    }

    override fun refresh() {
        val listener = listener
        // refresh, updateProgress and beginDrag all require the listener to be a
        // RecordingFragment.PlayerFragmentListener; any other type makes the cast throw, while a
        // null listener turns them into no-ops.
        if (listener != null) {
            (listener as RecordingFragment.PlayerFragmentListener).fragment.refreshPlayer()
        }
    }

    override fun isReady(): Boolean {
        return ready
    }

    override fun seekTo(position: Int) {
        val duration = duration
        // Without a duration the view cannot place the position, so the seek is dropped and
        // progress keeps its old value.
        if (duration == 0) return
        this.progress = position
        view.setPosition(position, duration)
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun setDuration(duration: Int) {
        this.duration = duration
    }

    override fun drawWaveform(
        canvas: Any,
        waveformData: WaveformData,
        samplesPerPx: Double,
        elapsedPx: Int,
        totalProgressPx: Int,
        waveProgressLeft: Float
    ) {
        val halfHeight = totalProgressPx.toFloat() / 2f
        for (channelIndex in waveformData.channels.indices) {
            // The first sample drawn is the one at waveProgressLeft, clamped to 0. For example,
            // with samplesPerPx 2.0, waveProgressLeft 5 and elapsedPx 10, samples 2, 3 and 4 are
            // drawn at x 4, 6 and 8, and the loop stops at x 10.
            var x = (waveProgressLeft / samplesPerPx).toInt()
            var sampleIndex = Math.max(0, x)
            var xpos = (sampleIndex * samplesPerPx).toFloat()
            while (xpos < elapsedPx) {
                if (sampleIndex >= waveformData.getSampleCount()) break
                // Sample values are scaled by totalProgressPx; mono draws one full bar, while
                // stereo draws channel 0 above halfHeight and channel 1 below it.
                val value = (if (waveformData.channels.size == 1) {
                    valueAt(waveformData.getChannelData(WaveformData.Channel.MONO), sampleIndex)
                } else if (channelIndex == 0) {
                    valueAt(waveformData.getChannelData(WaveformData.Channel.LEFT), sampleIndex)
                } else {
                    valueAt(waveformData.getChannelData(WaveformData.Channel.RIGHT), sampleIndex)
                }) * totalProgressPx
                if (waveformData.channels.size == 1) {
                    view.drawBar(canvas, xpos, halfHeight, value)
                } else if (channelIndex == 0) {
                    view.drawUpperHalf(canvas, xpos, halfHeight, value)
                } else if (channelIndex == 1) {
                    view.drawLowerHalf(canvas, xpos, halfHeight, value)
                }
                sampleIndex++
                xpos = (sampleIndex * samplesPerPx).toFloat()
            }
        }
    }

    override fun getWaveformData(): WaveformData {
        return waveformData
    }

    override fun updateProgress(totalProgressPx: Int, elapsedPx: Int) {
        val ratio = when {
            elapsedPx < 0 -> 0.0f
            // Clamping keeps the ratio in 0..1; for example, 50 of 200 px with duration 8000 gives
            // progress 2000.
            elapsedPx > totalProgressPx -> 1.0f
            else -> elapsedPx.toFloat() / totalProgressPx
        }
        progress = (ratio * duration).roundToInt()
        val prog = progress
        val listener = listener
        if (listener != null) {
            val fragment = (listener as RecordingFragment.PlayerFragmentListener).fragment
            // Passes the fragment's own seek bar max along with the newly computed progress.
            fragment.onSeekChanged(fragment.seekBar.max, prog, true)
        }
    }

    override fun beginDrag() {
        val listener = listener
        if (listener != null) {
            val fragment = (listener as RecordingFragment.PlayerFragmentListener).fragment
            // dragging is set before onDragStarted runs, so the fragment already sees the flag
            // inside that callback.
            fragment.dragging = true
            fragment.onDragStarted()
        }
    }

    override fun setListener(listener: WaveProgressDelegate.ProgressChangeListener?) {
        this.listener = listener
    }

    override fun setSampleCount(sampleCount: Int) {
        // Builds sampleCount zero samples as one mono channel, so the controller becomes ready
        // with flat bars without loading any audio.
        val data = ArrayList<Float>(sampleCount)
        repeat(sampleCount) {
            data.add(0f)
        }
        val waveformData = WaveformData(data)
        this.waveformData = waveformData
        ready = true
        view.updateBarLayout(waveformData.getSampleCount())
    }

    override fun getDuration(): Int {
        return duration
    }

    init {
        enabled = true
        // An empty WaveformData keeps getSampleCount at 0 until onLoaded or setSampleCount
        // replaces it.
        waveformData = WaveformData()
        // The loader must be a ThreadedWaveformLoader or the following cast throws; this
        // controller becomes its listener.
        this.source = source
        (source as ThreadedWaveformLoader).listener = this
    }
}
