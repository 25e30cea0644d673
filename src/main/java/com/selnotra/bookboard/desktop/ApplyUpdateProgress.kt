package com.selnotra.bookboard.desktop

/** Show a new update-progress value. */
internal suspend fun AppModel.applyUpdateProgress(fraction: Float) {
    // The fraction is stored as given, with no clamping to a range.
    updateProgress = fraction
}
