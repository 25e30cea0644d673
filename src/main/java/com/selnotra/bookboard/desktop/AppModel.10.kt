package com.selnotra.bookboard.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppModel(private val scope: CoroutineScope, val store: Store) {

    private var saveJob: Job? = null

    private var renderGen = 0

    private var afterLogin: (() -> Unit)? = null
    private val waitingFiles = mutableListOf<File>()

    // ── Audio ────────────────────────────────────────────────────────────────

    private val audioEngine = AudioEngine { playing: Boolean,
                                            fraction: Float,
                                            elapsed: String,
                                            total: String,
                                            buffering: Boolean ->
        scope.launch {
            reader?.apply {
                audioPlaying = playing
                audioFraction = fraction
                audioElapsed = elapsed
                audioTotal = total
                audioBuffering = buffering
            }
        }
    }

    // ── Render (PDF) ─────────────────────────────────────────────────────────

    /** Re-renders the current PDF page asynchronously; drops stale results by [renderGen]. */
    private fun renderPage() {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        // The page is captured before launching, so a later page change does not alter which page
        // this render draws.
        val page = session.page
        renderGen += 1
        val gen = renderGen
        scope.launch(Dispatchers.IO) {
            val image = pdf.render(page)
            // A render that finishes after a newer request has been made is discarded, so a slow
            // render of an old page cannot overwrite a newer image.
            if (gen == renderGen) session.image = image
        }
    }

    // ── Search ───────────────────────────────────────────────────────────────

    private fun rebuildHits() {
        val session = reader ?: return
        val text = session.query.trim()
        session.hits = when {
            // Queries shorter than two characters after trimming yield no hits.
            text.length < 2 -> emptyList()
            session.pdf != null -> findPageHits(session.pageTexts, text)
            else -> findTextHits(session.chapters, text)
        }
        // The old index may exceed the new list, so it restarts at the first hit.
        session.hitIndex = 0
    }

    private fun jumpToHit() {
        val session = reader ?: return
        // Returns when there are no hits or the index is out of range.
        val hit = session.hits.getOrNull(session.hitIndex) ?: return
        if (session.pdf != null) {
            if (session.page != hit.page) {
                session.page = hit.page
                renderPage()
            }
        } else {
            session.chapter = hit.chapter
            session.paragraph = hit.paragraph
            // The anchor changes even when the chapter and paragraph repeat their previous values.
            session.anchor += 1
        }
        scheduleSave()
    }

    private fun search(source: RemoteSource, text: String, page: Int): RemotePage = when (source) {
        RemoteSource.BOOKBOARD -> Catalog.bookBoard(text, page)
        RemoteSource.GUTENBERG -> Catalog.gutenberg(text, page)
        RemoteSource.ARCHIVE -> Catalog.archive(text, page)
    }

    // ── Progress persistence (debounced) ─────────────────────────────────────

    private fun persistSessionNow() {
        val session = reader ?: return
        updateProgress(session.book.path) {
            it.copy(session.place(), session.marks.toList(), System.currentTimeMillis())
        }
    }

    private fun updateProgress(path: String, block: (Progress) -> Progress) {
        // A path without saved progress starts from a default Progress.
        store.saved = store.saved.copy(progress = store.saved.progress + (path to block(store.saved.progress[path] ?: Progress())))
    }

    private fun scheduleSave() {
        // Each call cancels the pending save, so a burst of changes within 350 ms produces a
        // single write.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(350)
            persistSessionNow()
            store.write()
        }
    }

    private fun touch(path: String) {
        val now = System.currentTimeMillis()
        updateProgress(path) { it.copy(updatedAt = now) }
        books = books.map { if (it.path == path) it.copy(lastOpened = now) else it }
        // localHits is derived from books and must be refreshed after lastOpened changes.
        applyLocalFilter()
    }

    // ── Local catalog ────────────────────────────────────────────────────────

    private fun applyLocalFilter() {
        val text = query.trim()
        localHits = if (text.isEmpty()) {
            books
        } else {
            books.filter {
                it.title.contains(text, ignoreCase = true) ||
                    it.author.contains(text, ignoreCase = true) ||
                    File(it.path).name.contains(text, ignoreCase = true)
            }
        }
    }

    private fun flushExternal() {
        // The list is copied and cleared before opening, so files queued during opening wait for
        // the next flush.
        val files = waitingFiles.toList()
        waitingFiles.clear()
        files.forEach { openExternal(it) }
    }

    /** Waits up to 20 s for enough of a streamed file to start playback; accepts a short file once the stream is done. */
    private fun waitForAudio(file: File, hold: StreamHold): Boolean {
        // nanoTime is monotonic, so wall-clock changes cannot shorten or extend the wait.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < deadline && !hold.done) {
            // While the stream is still running, playback waits for at least 49,152 bytes.
            if (file.isFile && file.length() >= 49_152L) return true
            Thread.sleep(40)
        }
        // After the stream ends or 20 s pass, any file of at least 2,048 bytes is accepted.
        return file.isFile && file.length() >= 2_048L
    }

    private fun loadBook(file: File, known: LocalBook?): LoadedBook {
        val info = Vault.peek(file)
        val bytes = if (info != null) Vault.read(file) else null
        // Sealed metadata wins over the known entry, then the file extension; anything else is
        // rejected.
        val format = info?.format ?: known?.format ?: formatOf(file) ?: error("Use an EPUB, PDF, or TXT file.")
        val progress = store.saved.progress[file.absolutePath] ?: Progress()
        val pdf = when {
            format != BookFormat.PDF -> null
            bytes != null -> PdfBook(bytes, info?.title ?: known?.title ?: "Book")
            else -> PdfBook(file)
        }
        val chapters = when (format) {
            BookFormat.EPUB -> if (bytes != null) openEpub(bytes, file.parentFile) else openEpub(file)
            BookFormat.PDF, BookFormat.MP3 -> emptyList()
            BookFormat.TXT -> if (bytes != null) openTxt(bytes, info?.title ?: known?.title ?: "Notes") else openTxt(file)
        }
        val track = if (format == BookFormat.MP3) {
            if (bytes == null) {
                AudioTrack(file, false)
            } else {
                // Sealed audio is decrypted into a temporary file next to the original for playback.
                val temp = File(file.parentFile, "play-${System.nanoTime()}.bin")
                temp.writeBytes(bytes)
                AudioTrack(temp, true)
            }
        } else {
            null
        }
        // Sealed EPUBs skip this metadata read.
        val meta = if (format == BookFormat.EPUB && bytes == null) readEpubMeta(file) else null
        val title = pdf?.title
            ?: info?.title?.takeUnless { it.isBlank() }
            ?: meta?.title?.takeUnless { it.isBlank() }
            ?: known?.title
            ?: file.nameWithoutExtension
        val author = info?.author?.takeUnless { it.isBlank() }
            ?: meta?.author
            ?: known?.author
            ?: ""
        val book = LocalBook(
            file.absolutePath, title, author, format, System.currentTimeMillis(),
            info != null || known?.downloaded == true
        )
        return LoadedBook(book, chapters, pdf, track, progress)
    }

    private fun indexPdf(session: ReaderSession) {
        val pdf = session.pdf ?: return
        session.indexing = true
        scope.launch(Dispatchers.Default) {
            session.pageTexts = pdf.pageTexts()
            session.indexing = false
            // Hits are recomputed once page texts exist, so a query typed during indexing is
            // applied.
            rebuildHits()
        }
    }
}
