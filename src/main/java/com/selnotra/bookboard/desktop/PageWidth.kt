package com.selnotra.bookboard.desktop

/** The reader's column width. */
enum class PageWidth { COMFORT }
