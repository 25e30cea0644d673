package com.selnotra.bookboard.desktop

/** The online catalogs that are searched. */
enum class RemoteSource { BOOKBOARD, GUTENBERG, ARCHIVE }
