package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/**
 * One open book: the parsed chapters or PDF, the live position, reading zoom,
 * search state and bookmarks.
 */
class ReaderSession(
    val book: LocalBook,
    val chapters: List<Chapter>,
    val pdf: PdfBook?,
    val audio: AudioTrack?,
    place: Place,
    bookmarks: List<Bookmark>,
) {
    /* Position is observable, so anything reading it re-renders when it changes. */
    var chapter by mutableIntStateOf(place.chapter.coerceIn(0, (chapters.size - 1).coerceAtLeast(0)))
    var paragraph by mutableIntStateOf(place.paragraph.coerceAtLeast(0))
    /**
     * Without a PDF the allowed range is 0..0, so page starts at 0.
     */
    var page by mutableIntStateOf(place.page.coerceIn(0, ((pdf?.pageCount ?: 1) - 1).coerceAtLeast(0)))
    var zoom by mutableFloatStateOf(1.15f)
    var query by mutableStateOf("")
    var hitIndex by mutableIntStateOf(0)
    val marks = mutableStateListOf<Bookmark>().apply { addAll(bookmarks) }

    var hits by mutableStateOf<List<TextHit>>(emptyList())

    /** The rendered PDF page. */
    var pageImage by mutableStateOf<ImageBitmap?>(null)
    var indexing by mutableStateOf(false)
    var pageTexts by mutableStateOf<List<String>>(emptyList())

    var anchor by mutableIntStateOf(0)

    fun place() = Place(chapter, paragraph, page)

    fun close() {
        // Each close is guarded separately, so a failure closing the PDF still lets the audio
        // close.
        runCatching { pdf?.close() }
        runCatching { audio?.close() }
    }

    /** Reading progress from 0 to 1. */
    fun fraction(): Float = when {
        // A single-page or empty PDF counts as finished, which also keeps the divisor above zero;
        // page 4 of 9 pages gives 4 / 8 = 0.5.
        pdf != null -> if (pdf.pageCount <= 1) 1f else page.toFloat() / (pdf.pageCount - 1)
        else -> textProgress(chapters, chapter, paragraph)
    }
}
