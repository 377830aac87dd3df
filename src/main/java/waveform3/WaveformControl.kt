/*
 * Contract between a waveform progress view and its controller, covering audio loading, waveform
 * drawing, and progress, duration and drag events; WaveformController implements it.
 */
package waveform3

import android.net.Uri
import com.galrera.motiv.playback.waveprogress.view.WaveProgressDelegate
import waveformdata.WaveformData

interface WaveformControl {
    fun beginDrag()
    fun drawWaveform(canvas: Any, waveformData: WaveformData, samplesPerPx: Double, elapsedPx: Int, totalProgressPx: Int, waveProgressLeft: Float)
    fun getDuration(): Int
    fun getProgress(): Int
    fun getWaveformData(): WaveformData
    fun isEnabled(): Boolean
    fun isReady(): Boolean
    /**
     * WaveformController hands this work to its loader, and the results arrive later through
     * onLoaded.
     */
    fun loadAudio(data: Uri, maxSamplePerPixel: Long, pixels: Int)
    fun refresh()
    fun seekTo(position: Int)
    fun setDuration(duration: Int)
    fun setListener(listener: WaveProgressDelegate.ProgressChangeListener?)
    fun setSampleCount(sampleCount: Int)
    fun updateProgress(totalProgressPx: Int, elapsedPx: Int)
}
