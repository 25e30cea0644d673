package com.selnotra.bookboard.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the remote cover, store it under both the target and the play path, then show it. */
internal suspend fun AppModel.streamAudioCover(book: RemoteBook, target: File, play: File) {
    // No cover URL or a failed fetch leaves both paths and the shown cover untouched.
    val url = book.coverUrl ?: return
    val bytes = fetchCover(url) ?: return
    Covers.write(store.dir, target.absolutePath, bytes)
    Covers.write(store.dir, play.absolutePath, bytes)
    // The shown cover changes on the main dispatcher, after both copies are written.
    withContext(Dispatchers.Main) { audioCoverBytes = bytes }
}
