package com.selnotra.bookboard.desktop

/** Where the reader should restore to. */
data class Place(val chapter: Int = 0, val paragraph: Int = 0, val page: Int = 0)
