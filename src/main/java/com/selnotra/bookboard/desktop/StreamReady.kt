package com.selnotra.bookboard.desktop

import java.io.File

/** Waits until the play copy holds playable audio and reports whether it does. */
internal fun AppModel.isAudioReady(play: File, hold: StreamHold): Boolean = waitForAudio(play, hold)
