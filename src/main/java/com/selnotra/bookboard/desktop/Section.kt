package com.selnotra.bookboard.desktop

/**
 * One section of the home page: the hits shown so far, with their paging and loading state.
 */
data class Section(
    val hits: List<RemoteBook> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loading: Boolean = false,
)
