package com.selnotra.bookboard.desktop

/** One page of search results. */
data class RemotePage(
    val hits: List<RemoteBook>,
    /** Whether the source has further pages for this search. */
    val hasMore: Boolean,
)
