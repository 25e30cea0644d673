package com.selnotra.bookboard.desktop

/** The space between the reader's lines. */
enum class PageLeading { EASY, AIRY, TIGHT }
