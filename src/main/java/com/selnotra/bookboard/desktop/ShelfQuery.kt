package com.selnotra.bookboard.desktop

/** One request for the shelf. */
data class ShelfQuery(val title: String, val categoryId: String, val categoryType: String)

/** The fixed shelves [tab] shows below the catalog's own rows. */
internal fun shelfQueries(tab: DashTab): List<ShelfQuery> = when (tab) {
    DashTab.HOME -> listOf(ShelfQuery("Audiobooks", "7", ""), ShelfQuery("Short reads", "8", ""))
    DashTab.STUDY -> listOf(ShelfQuery("Exam guides", "21", "study"), ShelfQuery("Science", "22", "study"))
    DashTab.FUN -> listOf(ShelfQuery("Comics", "31", "fun"), ShelfQuery("Stories", "32", "fun"))
    DashTab.NOTES -> listOf(ShelfQuery("Class notes", "41", "notes"))
}
