package com.selnotra.bookboard.desktop

/** Title and author read from an EPUB's package file. */
data class EpubMeta(val title: String, val author: String)
