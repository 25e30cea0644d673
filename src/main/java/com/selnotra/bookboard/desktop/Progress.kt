package com.selnotra.bookboard.desktop

/** Per-book reading progress. */
data class Progress(
    val place: Place = Place(),
    val bookmarks: List<Bookmark> = emptyList(),
    val lastOpened: Long = 0L,
)
