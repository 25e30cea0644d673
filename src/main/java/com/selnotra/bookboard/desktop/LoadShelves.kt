package com.selnotra.bookboard.desktop

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** The rows for [tab], one per shelf query, in the tab's order.
 * Fetched in parallel; an empty or failed shelf gives `null`. */
internal suspend fun loadShelves(tab: DashTab): List<DashRow?> = coroutineScope {
    val queries = shelfQueries(tab)
    // Results keep query order, so row i belongs to query i, and nulls stay in place.
    queries.map { shelf -> async { loadShelfRow(shelf) } }.awaitAll()
}
