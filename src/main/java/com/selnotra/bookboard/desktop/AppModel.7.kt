package com.selnotra.bookboard.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(
    private val scope: CoroutineScope,
) {
    // ── Open a remote book ──────────────────────────────────────

    /**
     * Reads the book in the detail sheet. A book that can be downloaded asks for
     * the account first; any other book reports why it cannot be read.
     */
    fun readFullBook() {
        val book = detailInfo?.book ?: detail
        if (book == null || book.locked || book.download == null) {
            // Nothing to download, so no sign-in is asked for.
            readFullBookNow()
            return
        }
        requireAccount { readFullBookNow() }
    }

    private fun readFullBookNow() {
        // The book is looked up again here rather than passed in, so the book in the sheet when
        // this runs is used.
        val book = detailInfo?.book ?: detail ?: return
        if (book.locked || book.download == null) {
            setStatus(
                when {
                    book.detail == "Video" -> "“${book.title}” is a video. Playback stays on the phone app for now."
                    // A price above zero counts as paid even when the detail text does not say so.
                    book.detail.startsWith("Paid") || (detailInfo?.price ?: 0.0) > 0 ->
                        "“${book.title}” is paid on BookBoard. Buying stays on your account for now."
                    else -> "The full book is not available to download yet."
                },
            )
            return
        }
        openRemote(book)
    }

    /**
     * Downloads [book] and opens it in the reader. A BookBoard book asks for the
     * account first; a book from any other source opens without it.
     */
    private fun openRemote(book: RemoteBook) {
        if (book.source == RemoteSource.BOOKBOARD) {
            requireAccount { openRemoteNow(book) }
        } else {
            openRemoteNow(book)
        }
    }

    private fun openRemoteNow(book: RemoteBook) {
        if (book.locked) {
            setStatus(
                when {
                    book.detail == "Video" -> "“${book.title}” is a video. Playback stays on the phone app for now."
                    book.detail.startsWith("Paid") -> "“${book.title}” is paid on BookBoard. Buying stays on your account for now."
                    else -> "“${book.title}” is not available to open yet."
                },
            )
            return
        }
        // A request made while another transfer is running is dropped with no status message.
        if (downloadKey != null) return  // one transfer at a time

        scope.launch {
            downloadKey = book.key
            try {
                val file = withContext(Dispatchers.IO) {
                    fetchRemoteFile(book)
                }
                if (file.format == BookFormat.MP3) {
                    // An MP3 is streamed rather than saved and opened in the reader.
                    streamAudio(book, file)
                } else {
                    saveBook(book, file)
                }
            } catch (error: Exception) {
                // An error with no message still reports a status.
                setStatus(error.message ?: "Download failed.")
            } finally {
                // Runs on success and on failure, so a failed download never blocks later ones.
                downloadKey = null
                setDownloadTitle(null)
                setDownloadProgress(-1f)
            }
        }
    }

    /**
     * Records which source a saved file came from. Nothing is written when that
     * source is already recorded for the path.
     */
    private fun rememberOrigin(path: String, source: RemoteSource) {
        // Unchanged origins skip the store write.
        if (store.saved.origins[path] == source.name) return
        store.saved = store.saved.copy(origins = store.saved.origins + (path to source.name))
        store.write()
    }

    private suspend fun saveBook(book: RemoteBook, file: RemoteFile) {
        setDownloadTitle(book.title)
        setDownloadProgress(-1f)

        val saved = withContext(Dispatchers.IO) {
            val saved = Downloader.download(store.dir, book, file) { read, length ->
                val fraction = if (length > 0L) (read.toFloat() / length).coerceIn(0f, 1f) else -1f
                // The callback runs on the IO dispatcher, so each update is launched in the
                // model's scope rather than set directly.
                scope.launch { setDownloadProgress(fraction) }
            }
            // The remote cover, when there is one, is stored for the saved file.
            book.coverUrl?.let(::fetchCover)?.let { png ->
                Covers.write(store.dir, saved.absolutePath, png)
            }
            saved
        }
        rememberOrigin(saved.absolutePath, book.source)
        setStatus(null)
        refresh()
        openFile(saved, null, book.title)
    }
}
