/*
 * Groups a frame rate, a bytes-per-frame figure and a frame count.
 */
package com.selnotra.bookboard.desktop

internal data class Timing(val framesPerSecond: Float, val bytesPerFrame: Double, val frames: Int)
