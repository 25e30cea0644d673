package com.selnotra.bookboard.desktop

/** What one pass over the library folders turns up. */
data class Scan(
    val books: List<LocalBook>,
    val meta: Map<String, CachedMeta>,
    val capped: Boolean,
)
