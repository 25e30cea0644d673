package com.selnotra.bookboard.desktop

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads and clears `queue` (one book path per line) while holding a lock on its
 * channel, and returns the listed paths that are existing files.
 *
 * A missing, empty or unreadable queue yields an empty list.
 */
internal fun drainOpenQueue(queue: File): List<File> {
    if (!queue.isFile || queue.length() == 0L) return emptyList()
    val text = runCatching {
        RandomAccessFile(queue, "rw").use { raf ->
            raf.channel.lock().use {
                // Checked again under the lock, because another process may have drained the queue
                // after the unlocked length check above.
                if (raf.length() == 0L) return emptyList()
                val bytes = ByteArray(raf.length().toInt())
                raf.seek(0L)
                raf.readFully(bytes)
                // Truncating before the lock is released means the next drain never sees these
                // paths again.
                raf.setLength(0L)
                String(bytes, Charsets.UTF_8)
            }
        }
    }.getOrDefault("")
    return text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { File(it) }
        .filter { it.isFile }
}

/** Label for a bookmark: the page number for PDFs, otherwise the current chapter title. */
private fun bookmarkLabel(session: ReaderSession): String {
    // page is zero-based, so page 0 shows as "Page 1".
    if (session.pdf != null) return "Page ${session.page + 1}"
    return session.chapters.getOrNull(session.chapter)?.title ?: "Bookmark"
}

/** PDFs compare by page; other books by chapter and paragraph. */
private fun samePlace(a: Place, b: Place, pdf: Boolean): Boolean =
    if (pdf) a.page == b.page
    else a.chapter == b.chapter && a.paragraph == b.paragraph
