/*
 * Holds zero, one or two read-only float channels and resolves channel requests against however
 * many exist.
 */
package waveformdata

import analytics2.DeviceConnectionFactory
import lists.ReadOnlyList

class WaveformData {
    @JvmField
    val channels: Array<ReadOnlyList<Float>>

    enum class Channel {
        MONO,
        LEFT,
        RIGHT
    }

    constructor() {
        channels = arrayOf()
    }

    constructor(mono: List<Float>) {
        channels = arrayOf(DeviceConnectionFactory.toReadOnlyList(mono))
    }

    constructor(left: List<Float>, right: List<Float>) {
        channels = arrayOf(DeviceConnectionFactory.toReadOnlyList(left), DeviceConnectionFactory.toReadOnlyList(right))
    }

    fun getChannelData(channel: Channel): List<Float> {
        return when {
            // With no channels a new empty list is returned. With one channel, that channel
            // answers every request, including LEFT and RIGHT. With two channels, MONO falls back
            // to the left channel.
            channels.isEmpty() -> ArrayList()
            channels.size == 1 -> channels[0]
            else -> when (channel) {
                Channel.LEFT -> channels[0]
                Channel.RIGHT -> channels[1]
                else -> channels[0]
            }
        }
    }

    fun getSampleCount(): Int {
        return if (channels.isEmpty()) {
            0
        } else {
            // Only the first channel is measured, so both stereo channels are taken to have the
            // same length.
            channels[0].size
        }
    }
}
