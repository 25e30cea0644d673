package com.selnotra.bookboard.desktop

import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Download the chosen file into the play copy, then seal it into the target with the book's title and author.
 * The blocking download runs on the IO dispatcher, so the player can start while it goes on; its failure comes
 * back through the returned Deferred.
 */
internal fun AppModel.launchStreamDownload(
    play: File,
    file: RemoteFile,
    target: File,
    book: RemoteBook,
    hold: StreamHold,
): Deferred<Unit> =
    scope.async(Dispatchers.IO) {
        try {
            Downloader.stream(play, file) { read, total ->
                val size = if (total > 0) total else if (file.sizeBytes > 0) file.sizeBytes else -1L
                if (size > 0) hold.expected = size
                scope.launch {
                    // For example, 512 of 2048 bytes gives 0.25; -1 means the size is unknown.
                    streamProgress = if (size > 0) (read.toFloat() / size).coerceIn(0f, 1f) else -1f
                    if (size > 0) audioEngine.noteSize(size)
                }
            }
            Vault.seal(store.dir, target, play, BookFormat.MP3, book.title, book.author)
            // Done is set only after sealing, so waiters never see a finished hold without the
            // target.
            hold.done = true
            scope.launch {
                rememberOrigin(target.absolutePath, book.source)
                refresh()
                // Streaming stays on only while the reader isn't playing the play copy.
                streaming = reader?.audio?.file != play
                streamProgress = -1f
            }
        } catch (e: Exception) {
            // The error is stored before done, so a waiter seeing done can check it; rethrowing
            // fails the Deferred.
            hold.error = e
            hold.done = true
            throw e
        }
    }
