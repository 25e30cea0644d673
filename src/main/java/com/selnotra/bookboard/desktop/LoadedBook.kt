package com.selnotra.bookboard.desktop

/** A book loaded for reading: its chapters, plus a PDF or audio track when the format has one. */
internal data class LoadedBook(
    val book: LocalBook,
    val chapters: List<Chapter>,
    val pdf: PdfBook?,
    val audio: AudioTrack?,
    val progress: Progress,
)
