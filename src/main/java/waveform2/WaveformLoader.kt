/*
 * Contract for starting an asynchronous waveform load and receiving either the waveform or a
 * failure.
 */
package waveform2

import android.net.Uri
import waveformdata.WaveformData

interface WaveformLoader {
    fun start2(uri: Uri?, duration: Long, peakCount: Int)

    interface LoadCallback {
        fun onLoaded(waveform: WaveformData)
        fun onError()
    }
}
