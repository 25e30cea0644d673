package com.selnotra.bookboard.desktop

/** What the seal named a book: its format, title and author. */
data class SealInfo(val format: BookFormat, val title: String, val author: String)
