package com.selnotra.bookboard.desktop

/** The reader's font family. */
enum class PageFont { SERIF, SANS, MONO }
