package com.selnotra.bookboard.desktop

/** One search result: its location and a preview of the text. */
data class TextHit(val chapter: Int, val paragraph: Int, val page: Int, private val preview: String)
