package com.selnotra.bookboard.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel {

    /** The play file a stream is currently being written into, if any. */
    private var livePlay: File? = null

    /** Download state of the in-flight stream. */
    private var streamHold: StreamHold? = null

    private suspend fun streamAudio(book: RemoteBook, file: RemoteFile) {
        val vaultFile = Vault.path(store.dir, book.key)

        // A copy already in the vault is opened directly instead of streamed.
        if (withContext(Dispatchers.IO) { vaultFile.exists() }) {
            rememberOrigin(vaultFile.absolutePath, book.source)
            openFile(vaultFile, null, book.title)
            return
        }

        val playFile = File(Vault.directory(store.dir), "play-${System.nanoTime()}.bin")
        // A negative size becomes 0, meaning unknown.
        val hold = StreamHold().apply { expected = file.sizeBytes.coerceAtLeast(0L) }
        livePlay = playFile
        streamHold = hold
        setStreamProgress(0f)

        setStreaming(true)
        setAudioBuffering(true)
        audioEngine.stop()
        getReader()?.close()
        val pseudo = LocalBook(playFile.absolutePath, book.title, book.author, BookFormat.MP3, System.currentTimeMillis(), false)
        setReader(ReaderSession(pseudo, emptyList(), null, AudioTrack(playFile, false), Place(), emptyList()))
        setStreaming(true)
        setAudioBuffering(true)
        setStatus(null)

        try {
            coroutineScope {
                val download = async(Dispatchers.IO) { downloadAudio(playFile, file, vaultFile, book, hold) }
                launch(Dispatchers.IO) { watchDownload(book, vaultFile, playFile) }

                val ready = withContext(Dispatchers.IO) { awaitReady(playFile, hold) }

                // The reader may have been closed or replaced while waiting, so the engine is only
                // opened if it still plays this file.
                if (getReader()?.audio?.file == playFile) {
                    if (ready) {
                        // Length floor of 1 byte: with an unknown size (expected 0) and nothing
                        // written yet, total is 1.
                        val total = maxOf(hold.expected, playFile.length(), 1L)
                        // Playback counts as ended only once the download has finished, so
                        // reaching the current end of the file waits for more data.
                        audioEngine.open(playFile, total, live = true, ended = { hold.done })
                        try {
                            download.await()
                        } catch (e: Exception) {
                            // A failed download closes the reader only if under 2048 bytes
                            // arrived; otherwise what was received stays playable.
                            if (getReader()?.audio?.file == playFile && playFile.length() < 2048) closeReader()
                            throw e
                        }
                    } else {
                        // Never got to play: close the reader, let the download finish,
                        // then surface its error.
                        closeReader()
                        runCatching { download.await() }
                        throw IllegalStateException(hold.error?.message ?: "Could not stream this audiobook.")
                    }
                } else {
                    // Nothing plays this file, so download errors are ignored here.
                    runCatching { download.await() }
                }
            }
        } finally {
            setOpening(null)
            setStreamProgress(-1f)
            // The play file is only shredded here once no reader uses it; a file still playing is
            // left for closeReader.
            if (getReader()?.audio?.file != playFile) {
                audioEngine.stop()
                Vault.shred(playFile)
                if (livePlay == playFile) livePlay = null
            }
        }
    }

    /**
     * Close the open book, stop the shared player and reset the reader panels.
     */
    fun closeReader() {
        val current = getReader()?.audio?.file
        audioEngine.stop()
        persistSessionNow()
        getReader()?.close()
        setReader(null)
        setShowChapters(false)
        setShowBookmarks(false)
        setReaderSearch(false)
        setReaderTune(false)
        setAudioCoverBytes(null)
        setAudioBuffering(false)
        setStreaming(false)
        // Drop a fully downloaded streaming temp file now.
        if (current != null && current == livePlay && streamHold?.done == true) {
            Vault.shred(current)
            livePlay = null
        }
        store.write()
    }

    /** Turn the page/section forward (+1) or back (-1). */
    fun turn(delta: Int) {
        val r = getReader() ?: return
        if (r.pdf != null) {
            val next = (r.page + delta).coerceIn(0, r.pdf!!.pageCount - 1)
            // Already at the first or last position: no render and no save.
            if (next == r.page) return
            r.page = next
            renderPage()
        } else if (r.chapters.isNotEmpty()) {
            val next = (r.chapter + delta).coerceIn(0, r.chapters.lastIndex)
            if (next == r.chapter) return
            r.chapter = next
            r.paragraph = 0
            r.anchor += 1
        }
        scheduleSave()
    }

    /** Jump to a chapter by index. */
    fun goToChapter(index: Int) {
        val r = getReader() ?: return
        // The upper bound is held at 0 or more so an empty chapter list does not throw.
        r.chapter = index.coerceIn(0, (r.chapters.lastIndex).coerceAtLeast(0))
        r.paragraph = 0
        r.anchor += 1
        setShowChapters(false)
        scheduleSave()
    }

}
