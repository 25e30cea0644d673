package com.selnotra.bookboard.desktop

/** The kinds of book the app reads. */
enum class BookFormat { EPUB, PDF, TXT, MP3 }
