package com.selnotra.bookboard.desktop

private data class Timing(val framesPerSecond: Float, val bytesPerFrame: Double, val frames: Int)
