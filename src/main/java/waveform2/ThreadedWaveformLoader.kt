/*
 * Builds a normalised per-channel peak waveform from an audio Uri on a background thread. start2
 * interrupts any running load and starts a fresh LoadThread, which captures the listener as it is
 * at that moment. The thread seeks to evenly spaced sample positions and reads a short window at
 * each. It keeps the largest absolute sample per channel, then scales every peak against the
 * loudest one. It posts the result to the main looper; if interrupted, the result is an empty
 * WaveformData.
 */
package waveform2

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import app.audio2.AudioDecoder
import waveformdata.WaveformData
import java.io.IOException
import kotlin.math.min

class ThreadedWaveformLoader : WaveformLoader {
    /**
     * Read only when a thread starts, so a later change does not reach a running load.
     */
    var listener: WaveformLoader.LoadCallback? = null
    var thread: Thread? = null

    override fun start2(uri: Uri?, duration: Long, peakCount: Int) {
        val t = thread
        // Interruption only asks the old thread to stop, without waiting for it to do so.
        if (t != null && !t.isInterrupted) {
            thread?.interrupt()
        }
        val thread = LoadThread(listener, uri, duration, peakCount)
        this.thread = thread
        thread.start()
    }

    class LoadThread(val listener: WaveformLoader.LoadCallback?, val uri: Uri?, val duration: Long, val peakCount: Int) : Thread() {

        fun buildWaveform(audioDecoder: AudioDecoder, sampleCount: Long, peakCount: Int): WaveformData {
            val channels = audioDecoder.source.getChannelCount()
            val peaks = ArrayList<ArrayList<Float>>(channels)
            for (i in 0 until channels) {
                peaks.add(i, ArrayList())
            }
            // Positions sit at the centres of equal segments. For example, 120000 samples and 120
            // peaks give a step of 1000, with seeks at 500, 1500, and so on.
            val sampleStep = sampleCount / peakCount
            var currentSample = sampleStep / 2
            // Starts non-null so the loop runs. It becomes null when a window is interrupted or
            // reads nothing, which ends the loop.
            var channelPeaks: FloatArray? = floatArrayOf(0f)

            while (!this.isInterrupted() && currentSample < sampleCount && channelPeaks != null) {
                audioDecoder.source.seekTo(currentSample.toInt())
                val sampleRate = audioDecoder.source.getSampleRate()
                val channels = audioDecoder.source.getChannelCount()
                channelPeaks = FloatArray(channels)
                // currentTime counts milliseconds from chunk sizes. At 44100 Hz stereo, one chunk
                // of 4096 shorts is 1000 * 4096 / 88200 ≈ 46ms, so a single chunk already passes
                // the cap of 30.
                val currentDuration = min(duration / peakCount, 30L).toFloat()
                var currentTime = 0f
                var chunk: ShortArray? = null
                while (!isInterrupted && currentTime < currentDuration) {
                    chunk = audioDecoder.source.readSamples()
                    if (chunk == null) {
                        break
                    }
                    // samples are interleaved, so each channel is read with a stride of the channel count
                    for (ch in 0 until channels) {
                        // The stored fraction is scaled back to the Short range for the
                        // comparison, then divided again. Kotlin's minus on a Short yields an Int,
                        // so -32768 becomes 32768 and a peak can slightly exceed 1.
                        var channelPeak = channelPeaks[ch] * Short.MAX_VALUE
                        for (i in ch until chunk.size step channels) {
                            if (chunk[i] >= 0 && chunk[i] > channelPeak) {
                                channelPeak = chunk[i].toFloat()
                            } else if (chunk[i] < 0 && -chunk[i] > channelPeak) {
                                channelPeak = (-chunk[i]).toFloat()
                            }
                        }
                        channelPeaks[ch] = channelPeak / Short.MAX_VALUE
                    }
                    currentTime += 1000f * chunk.size / (sampleRate * channels)
                }
                // A window that read some audio before the decoder ran dry still counts.
                if (isInterrupted || chunk == null && currentTime == 0f) {
                    channelPeaks = null
                }
                channelPeaks?.let {
                    // If the decoder reports fewer channels than were first counted, the peak is
                    // dropped. The position still advances.
                    if (it.size >= peaks.size) {
                        for (ch in 0 until peaks.size) {
                            peaks[ch].add(it[ch])
                        }
                    }
                    currentSample += sampleStep
                }
            }

            val waveform = when {
                !isInterrupted -> {
                    // normalize all peaks against the loudest one
                    var divider = 0f
                    for (ch in 0 until peaks.size) {
                        for (i in 0 until peaks[ch].size) {
                            val f = peaks[ch][i]
                            if (f > divider) {
                                divider = f
                            }
                        }
                    }
                    if (divider != 0f) {
                        for (ch in 0 until peaks.size) {
                            for (i in 0 until peaks[ch].size) {
                                peaks[ch][i] /= divider
                            }
                        }
                    }
                    // Audio with more than two channels contributes only its first two.
                    if (channels == 1) {
                        WaveformData(peaks[0])
                    } else {
                        WaveformData(peaks[0], peaks[1])
                    }
                }
                else -> WaveformData()
            }
            return waveform
        }

        override fun run() {
            // Skips decoding and all callbacks, which also avoids dividing by zero in sampleStep.
            if (peakCount <= 0) {
                return
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            var audioDecoder: AudioDecoder? = null
            try {
                audioDecoder = AudioDecoder(uri)
                val waveform = buildWaveform(audioDecoder, duration, peakCount)
                // The result, which may be empty after an interrupt, is handed to the main thread.
                Handler(Looper.getMainLooper()).post(WaveformRunnable(this, waveform))
            } catch (e: IOException) {
                e.printStackTrace()
                // Only IOException is reported, and onError runs on this loader thread.
                listener?.onError()
            } finally {
                // The decoder's source is released whether the load succeeded, failed or was
                // interrupted.
                audioDecoder?.source?.release()
            }
        }
    }
}
