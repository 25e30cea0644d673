package com.selnotra.bookboard.desktop

/** A marked spot in a book. */
data class Bookmark(val place: Place, val label: String)
