package com.selnotra.bookboard.desktop

import java.net.URLEncoder
import java.util.Calendar

object Catalog {

    /** The BookBoard book catalog, searched one page at a time. */
    @JvmStatic
    fun bookBoard(query: String, page: Int): RemotePage =
        parseBookBoard(
            get(
                queryUrl(
                    "https://catalog-api.example/api/book-list",
                    mapOf("search_text" to query, "page" to "$page")
                )
            ),
            page
        )

    /** Curated shelves: "", "study", "fun" or "notes". */
    @JvmStatic
    fun dashboard(category: String): List<DashRow> {
        // Only the four fixed shelf names ever reach the request.
        if (category !in setOf("", "study", "fun", "notes")) error("Unknown shelf.")
        return parseDashboard(get(queryUrl("https://catalog-api.example/api/dashboard-detail", mapOf("category_type" to category))))
    }

    /** One book's detail page: description, sample, pages, language and price. */
    @JvmStatic
    fun bookDetail(book: RemoteBook): BookInfo {
        // The id goes into the JSON body unquoted, so only 1 to 12 digits are accepted.
        if (!book.id.matches(Regex("\\d{1,12}"))) error("Unknown book.")
        val body = """{"book_id":${book.id},"user_id":"0"}"""
        return parseBookDetail(postDetail(body), book)
    }

    /** The books inside one shelf. */
    @JvmStatic
    fun categoryBooks(categoryId: String, categoryType: String): List<RemoteBook> {
        // The shelf id must be 1 to 6 digits and the type one of the known shelves before either
        // goes into the URL.
        if (!categoryId.matches(Regex("\\d{1,6}"))) error("Unknown shelf.")
        if (categoryType !in setOf("", "study", "fun", "notes")) error("Unknown shelf.")
        // Only the hits are returned, so any paging the parser reports is dropped.
        return parseBookBoard(
            get(
                queryUrl(
                    "https://catalog-api.example/api/book-list",
                    mapOf(
                        "category_id" to categoryId,
                        "subcategory_id" to "",
                        "page" to "0",
                        "category_type" to categoryType,
                        "user_id" to "0"
                    )
                )
            ),
            1
        ).hits
    }

    /** Project Gutenberg. */
    @JvmStatic
    fun gutenberg(query: String, page: Int): RemotePage {
        // Page 1 sends no start_index. Page 3 sends (3 - 1) * 25 + 1 = 51.
        val params = linkedMapOf("query" to query)
        // The feed pages in steps of 25 through start_index.
        if (page > 1) params["start_index"] = "${(page - 1) * 25 + 1}"
        return parseGutenberg(get(queryUrl("https://www.gutenberg.org/ebooks/search.opds/", params)))
    }

    /** Archive.org — public-domain texts available as PDF or EPUB. */
    @JvmStatic
    fun archive(query: String, page: Int): RemotePage {
        // Query-syntax characters become spaces so user text cannot change the structure of the
        // search expression. If nothing is left, no request is made.
        val clean = query.replace(Regex("[\\\\\"():\\[\\]{}^~*?!+\\-]"), " ").trim()
        if (clean.isEmpty()) return RemotePage(emptyList(), false)
        // Only texts dated up to 96 years back, public domain and not restricted.
        val ceiling = Calendar.getInstance().get(Calendar.YEAR) - 96
        val q = "(title:($clean) OR creator:($clean)) AND mediatype:texts" +
            " AND licenseurl:*publicdomain* AND NOT access-restricted-item:true" +
            " AND format:(PDF OR EPUB) AND year:[1000 TO $ceiling]"
        // Twenty rows per page, with the page number passed straight through.
        val params = linkedMapOf(
            "q" to q,
            "rows" to "20",
            "page" to "$page",
            "output" to "json"
        )
        // The field list is spelled out so only these fields come back.
        val fields = listOf("identifier", "title", "creator", "year", "language", "licenseurl")
            .joinToString("&") { "fl%5B%5D=${URLEncoder.encode(it, Charsets.UTF_8)}" }
        // Most downloaded first.
        val url = queryUrl("https://archive.org/advancedsearch.php", params) +
            "&$fields&sort%5B%5D=${URLEncoder.encode("downloads desc", Charsets.UTF_8)}"
        // The year ceiling also goes to the parser.
        return parseArchive(get(url), page, ceiling)
    }

    /** The one file in a Gutenberg book that is the book itself. */
    @JvmStatic
    fun gutenbergFile(id: String): RemoteFile? =
        gutenbergFile(get("https://www.gutenberg.org/ebooks/$id.opds"), id)

    /** The one file on an item that is the item itself. */
    @JvmStatic
    fun archiveFile(id: String): RemoteFile? {
        // Only letters, digits, dot, underscore and hyphen reach the URL path. If nothing is left,
        // null is returned and no request is made.
        val id2 = id.replace(Regex("[^A-Za-z0-9._-]"), "")
        if (id2.isBlank()) return null
        return archiveFile(get("https://archive.org/metadata/$id2"), id2)
    }
}
