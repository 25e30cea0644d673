package com.selnotra.bookboard.desktop

/** Apply audio-player progress to the model. */
internal suspend fun AppModel.applyAudioState(
    playing: Boolean,
    fraction: Float,
    elapsed: String,
    total: String,
    buffering: Boolean,
) {
    // Every field is overwritten on each call, so no earlier value survives.
    audioPlaying = playing
    audioFraction = fraction
    audioElapsed = elapsed
    audioTotal = total
    audioTime = elapsed          // audioTime mirrors the elapsed time
    audioBuffering = buffering
}
