/*
 * Declares the callbacks through which a waveform renderer pushes playback position, bar layout
 * changes and bar drawing into a view.
 */
package com.galrera.motiv.playback.waveprogress.view

interface WaveProgressDelegate {
    interface ProgressChangeListener
    fun setPosition(pos: Int, duration: Int)
    fun drawBar(canvas: Any, x: Float, y: Float, barHeight: Float)
    fun drawLowerHalf(canvas: Any, x: Float, y: Float, barHeight: Float)
    fun updateBarLayout(height: Int)
    fun drawUpperHalf(canvas: Any, x: Float, y: Float, barHeight: Float)
}
