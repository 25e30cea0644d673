package com.selnotra.bookboard.desktop

import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel {
    /** Parent job of [scope]; cancelled on [flush]. */
    private val job: CompletableJob
    internal val scope: CoroutineScope
    internal val store: Store
    internal val audioEngine: AudioEngine

    /** The pending debounced save, if any. */
    private var saveJob: Job? = null

    /** Bounds how many covers are extracted at once. */
    private val coverGate: Semaphore

    // ---- Reading ------------------------------------------------------------

    fun goToPage(page: Int) {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        // coerceIn throws on an empty range, so this relies on pageCount being at least 1.
        session.page = page.coerceIn(0, pdf.pageCount - 1)
        renderPage()
        scheduleSave()
    }

    /** Remembers the given paragraph as the reading position. */
    fun rememberParagraph(index: Int) {
        val session = reader ?: return
        // Skips repeated reports of the same paragraph so they don't schedule a save each time.
        if (session.paragraph == index) return
        session.paragraph = index
        scheduleSave()
    }

    fun setBookQuery(value: String) {
        val session = reader ?: return
        session.query = value
        rebuildHits()
        jumpToHit()
    }

    fun stepHit(delta: Int) {
        val session = reader ?: return
        if (session.hits.isEmpty()) return
        // mod keeps the index non-negative, e.g. index 0, delta -1, 5 hits gives 4.
        session.hitIndex = (session.hitIndex + delta).mod(session.hits.size)
        jumpToHit()
    }

    fun toggleBookmark() {
        val session = reader ?: return
        val here = session.place()
        // PDF places and ebook places are compared differently, so the kind is passed along.
        val isPdf = session.pdf != null
        val existing = session.marks.indexOfFirst { samePlace(it.place, here, isPdf) }
        if (existing >= 0) session.marks.removeAt(existing)
        else session.marks.add(Bookmark(here, bookmarkLabel(session)))
        scheduleSave()
    }

    fun removeBookmark(index: Int) {
        val session = reader ?: return
        if (index !in session.marks.indices) return
        session.marks.removeAt(index)
        scheduleSave()
    }

    fun goToBookmark(mark: Bookmark) {
        val session = reader ?: return
        session.chapter = mark.place.chapter
        session.paragraph = mark.place.paragraph
        if (session.pdf != null) {
            session.page = mark.place.page
            renderPage()
        }
        // Bump the anchor, then close the bookmarks sheet.
        session.anchor++
        setShowBookmarks(false)
        scheduleSave()
    }

    fun bookmarkedHere(): Boolean {
        val session = reader ?: return false
        val here = session.place()
        val isPdf = session.pdf != null
        return session.marks.any { samePlace(it.place, here, isPdf) }
    }

    // ---- Appearance ---------------------------------------------------------

    fun useNight(value: Boolean) {
        setNight(value)
        store.saved = store.saved.copy(night = value)
        scheduleSave()
    }

    /** Steps the ebook font size. */
    fun setFont(delta: Int) {
        chooseFont(fontSize + delta)
    }

    /** Sets an exact font size, clamped to 14..36. */
    fun chooseFont(value: Int) {
        // E.g. 36 + 2 stays 36 and 14 - 1 stays 14.
        fontSize = value.coerceIn(14, 36)
        store.saved = store.saved.copy(fontSize = fontSize)
        scheduleSave()
    }

    fun usePageTheme(value: PageTheme) {
        pageTheme = value
        store.saved = store.saved.copy(theme = value.name)
        scheduleSave()
    }

    fun usePageFont(value: PageFont) {
        setPageFont(value)
        store.saved = store.saved.copy(font = value.name)
        scheduleSave()
    }

    fun usePageLeading(value: PageLeading) {
        setPageLeading(value)
        store.saved = store.saved.copy(leading = value.name)
        scheduleSave()
    }

    /** Steps to the next page theme, wrapping around. */
    fun cyclePageTheme() {
        val all = PageTheme.entries
        // Wraps around, e.g. the last of 4 themes (ordinal 3) goes to (3 + 1) % 4 = 0.
        usePageTheme(all[(pageTheme.ordinal + 1) % all.size])
    }

    // ---- Library removal ----------------------------------------------------

    fun askRemove(book: LocalBook) {
        pendingRemove = book
    }

    /**
     * Hides the pending book from the library. A downloaded copy is deleted
     * from disk and its cached cover is dropped.
     */
    fun confirmRemove() {
        val book = pendingRemove ?: return
        // Cleared first so a second confirm finds nothing to remove.
        pendingRemove = null
        // Closes the reader before its file is deleted below.
        if (reader?.book?.path == book.path) closeReader()
        store.saved = store.saved.copy(
            hidden = store.saved.hidden + book.path,
            origins = store.saved.origins - book.path,
        )
        // Only a downloaded copy is deleted; any other book is just hidden.
        if (book.downloaded) File(book.path).delete()
        Covers.delete(store.dir, book.path)
        store.write()
        refresh()
    }

    // ---- Audio --------------------------------------------------------------

    /** Saves the open book's progress and the store, then stops audio and cancels background work. */
    fun flush() {
        // Drops the pending debounced save because the session is saved right away instead.
        saveJob?.cancel()
        persistSessionNow()
        audioEngine.stop()
        store.write()
        reader?.close()
        // Cancelled last, after everything is written; coroutines launched in scope stop with it.
        job.cancel()
    }

    fun toggleAudio() {
        audioEngine.toggle()
    }

    fun skipAudio(seconds: Int) {
        audioEngine.skip(seconds)
    }

    /** Applies an absolute PDF zoom, clamped to 0.8..2.4. */
    fun setZoomTo(value: Float) {
        // Zoom is not written to the store.
        reader?.zoom = value.coerceIn(0.8f, 2.4f)
    }

    /**
     * Seeks within the open book: by time when you're listening, by page for
     * a PDF, by position for an ebook.
     */
    fun seekFraction(value: Float) {
        val session = reader ?: return
        if (session.audio != null) return audioEngine.seek(value)
        val pdf = session.pdf
        if (pdf != null) {
            // Maps 0..1 to a page index, e.g. 100 pages at 0.5 gives (0.5 × 99).toInt() = 49, and
            // 1.0 gives the last page, 99.
            val page = (value.coerceIn(0f, 1f) * (pdf.pageCount - 1)).toInt()
            if (page != session.page) goToPage(page)
        } else if (session.chapters.isNotEmpty()) {
            val (chapter, paragraph) = placeForProgress(session.chapters, value)
            if (chapter != session.chapter || paragraph != session.paragraph) {
                session.chapter = chapter
                session.paragraph = paragraph
                session.anchor++
                scheduleSave()
            }
        }
    }

    /**
     * A book's cover: the disk cache first, otherwise extracted under
     * [coverGate]. `null` means "no cover"; a miss is cached too so it is
     * never extracted again.
     */
    fun loadCover(book: LocalBook): ByteArray? {
        Covers.read(store.dir, book.path)?.let { return it }
        if (Covers.missed(store.dir, book.path)) return null
        // A book that isn't downloaded is only extracted when it is an EPUB;
        // any other is marked as missing.
        if (!book.downloaded && book.format != BookFormat.EPUB) {
            Covers.markMissing(store.dir, book.path)
            return null
        }
        // Waits up to 90 seconds for a slot; on timeout it returns null without marking a miss, so
        // a later call can try again.
        if (!coverGate.tryAcquire(90, TimeUnit.SECONDS)) return null
        try {
            // Re-read in case another call cached it while we waited.
            Covers.read(store.dir, book.path)?.let { return it }
            // Any exception during extraction counts as no cover, and that miss is cached below,
            // so the book is not retried.
            val cover = runCatching { extractCover(book) }.getOrNull()
            if (cover != null) Covers.write(store.dir, book.path, cover)
            else Covers.markMissing(store.dir, book.path)
            return cover
        } finally {
            coverGate.release()
        }
    }

    private fun extractCover(book: LocalBook): ByteArray? {
        val file = File(book.path)
        val sealed = Vault.peek(file)
        if (sealed != null) {
            // Returns before Vault.read, so these files are never read just for a cover.
            if (sealed.format == BookFormat.TXT || sealed.format == BookFormat.MP3) {
                return null
            }
            // The format comes from the sealed file itself, not from book.format.
            val bytes = Vault.read(file)
            return when (sealed.format) {
                BookFormat.EPUB -> {
                    // Stage the bytes in a temp file for epubCover, then shred it.
                    val tmp = File(file.parentFile, "cover-${System.nanoTime()}.bin")
                    try {
                        tmp.writeBytes(bytes)
                        epubCover(tmp)
                    } finally {
                        // Runs even when epubCover throws, so the staged bytes never stay on disk.
                        Vault.shred(tmp)
                    }
                }
                BookFormat.PDF -> PdfBook(bytes, book.title).use { it.thumbnail() }
                BookFormat.TXT, BookFormat.MP3 -> null
            }
        }
        return when (book.format) {
            BookFormat.EPUB -> epubCover(file)
            BookFormat.PDF -> PdfBook(file).use { it.thumbnail() }
            BookFormat.TXT, BookFormat.MP3 -> null
        }
    }

    /** Loads the book off the main thread, then opens it in the reader. */
    private fun openFile(file: File, known: LocalBook?, title: String?) {
        scope.launch {
            // Falls back to the known title, then to "Book", when titles are null or blank.
            val pendingTitle = title?.takeIf { it.isNotBlank() }
                ?: known?.title?.takeIf { it.isNotBlank() }
                ?: "Book"
            setOpening(pendingTitle)
            try {
                // The book loads on the IO dispatcher before the current audio and reader are
                // closed, so a failed load leaves the open book as it was.
                val loaded = withContext(Dispatchers.IO) { loadBook(file, known) }
                audioEngine.stop()
                reader?.close()
                val session = ReaderSession(
                    loaded.book, loaded.chapters, loaded.pdf, loaded.audio,
                    loaded.progress.place, loaded.progress.bookmarks,
                )
                reader = session
                loaded.audio?.let { audio ->
                    // Clear the stream state left by a previous track.
                    setStreaming(false)
                    setStreamProgress(-1f)
                    audioEngine.open(audio.file)
                    // Playback runs on the IO dispatcher within scope, so flush cancels it.
                    scope.launch(Dispatchers.IO) { playSession(this@AppModel, session) }
                }
                setShowChapters(false)
                setShowBookmarks(false)
                setReaderSearch(false)
                setReaderTune(false)
                setStatus(null)
                touch(session.book.path)
                if (session.pdf != null) {
                    renderPage()
                    indexPdf(session)
                }
            } catch (e: Exception) {
                setStatus(e.message ?: "Could not open this book.")
            } finally {
                setOpening(null)
            }
        }
    }

}
