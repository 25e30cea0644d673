package com.selnotra.bookboard.desktop

/** Fetch one shelf's books. `null` drops an empty or failed row. */
internal suspend fun loadShelfRow(shelf: ShelfQuery): DashRow? {
    // A fetch error and an empty shelf both end as null.
    val books = runCatching {
        Catalog.categoryBooks(shelf.categoryId, shelf.categoryType)
    }.getOrDefault(emptyList())
    return if (books.isEmpty()) null else DashRow(shelf.title, books)
}
