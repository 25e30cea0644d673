package com.selnotra.bookboard.desktop

/** One request for the shelf. */
data class ShelfQuery(val title: String, val categoryId: String, val categoryType: String)
