// Stand-in for the app's own catalog, https://catalog-api.example: the book list (search pages and the
// books of one shelf), the dashboard rows of a category, the book-detail POST, and the books' files and
// covers. Its books are the "bookboard" list of stubs/books.json; a paid book (a price) and a video
// (type "video") are listed without a file, and their files are refused.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object StubBookBoard {
    /** Search pages are small so a common word has a second page. */
    private const val PAGE_SIZE = 5

    private val books: List<JSONObject> get() = StubServer.data.getJSONArray("bookboard").map { it as JSONObject }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.params()
        when {
            path == "/api/book-list" -> exchange.json(bookList(query))
            path == "/api/dashboard-detail" -> exchange.json(dashboard(query["category_type"].orEmpty()))
            path == "/api/book-detail" && exchange.requestMethod == "POST" -> {
                val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
                val book = books.firstOrNull { it.getInt("id").toString() == body?.opt("book_id")?.toString() }
                if (book == null) exchange.reply(404, "application/json", """{"status":false,"message":"Book not found"}""")
                else exchange.json(JSONObject().put("status", true).put("data", detail(book)))
            }
            path.startsWith("/files/") -> file(exchange, path.removePrefix("/files/"))
            path.startsWith("/covers/") -> exchange.reply(200, "image/png", StubBookFiles.cover("bookboard:" + path.removePrefix("/covers/")))
            else -> exchange.reply(404, "text/plain", "Not found")
        }
    }

    /** One shelf's books when a category_id is given; otherwise a page of the search. */
    private fun bookList(query: Map<String, String>): JSONObject {
        val shelf = query["category_id"].orEmpty()
        if (shelf.isNotEmpty()) {
            val ids = StubServer.data.getJSONObject("shelves").optJSONArray(shelf) ?: JSONArray()
            return page(ids.map { id -> books.first { it.getInt("id") == id } }, 1, Int.MAX_VALUE)
        }
        val text = query["search_text"].orEmpty()
        val found = books.filter { matches(text, it.getString("title"), it.getString("author")) }
        return page(found, query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1, PAGE_SIZE)
    }

    private fun page(found: List<JSONObject>, page: Int, size: Int): JSONObject {
        val last = maxOf(1, (found.size + size - 1) / size)
        val rows = found.drop(((page - 1).toLong() * size).coerceAtMost(found.size.toLong()).toInt()).take(size)
        return JSONObject().put("status", true).put("current_page", page).put("last_page", last)
            .put("data", JSONArray(rows.map(::listed)))
    }

    private fun dashboard(category: String): JSONObject {
        val rows = StubServer.data.getJSONObject("dashboard").optJSONArray(category) ?: JSONArray()
        return JSONObject().put("status", true).put("data", JSONArray(rows.map { row ->
            row as JSONObject
            JSONObject().put("title", row.getString("title"))
                .put("books", JSONArray(row.getJSONArray("books").map { id -> listed(books.first { it.getInt("id") == id }) }))
        }))
    }

    /** A book as the lists show it; only a free book carries its file. */
    private fun listed(book: JSONObject): JSONObject {
        val id = book.getInt("id")
        val json = JSONObject()
            .put("book_id", id)
            .put("title", book.getString("title"))
            .put("author_name", book.getString("author"))
            .put("book_type", book.optString("type", "book"))
            .put("price", String.format(Locale.ROOT, "%.2f", book.optDouble("price", 0.0)))
            .put("cover_image", "https://catalog-api.example/covers/$id.png")
        val format = book.optString("format", "")
        if (format.isNotEmpty()) json.put("file_type", format)
        if (free(book) && format.isNotEmpty()) {
            json.put("file_url", "https://catalog-api.example/files/$id.$format")
                .put("file_size", bytes(book, sample = false).size)
        }
        return json
    }

    private fun detail(book: JSONObject): JSONObject {
        val json = listed(book)
            .put("description", book.optString("description", ""))
            .put("pages", book.optInt("pages", 0))
            .put("language", book.optString("language", ""))
        if (book.optBoolean("sample")) {
            val format = book.getString("format")
            json.put("sample_url", "https://catalog-api.example/files/${book.getInt("id")}-sample.$format")
                .put("sample_type", format)
                .put("sample_size", bytes(book, sample = true).size)
        }
        return json
    }

    /** /files/<id>.<format> or /files/<id>-sample.<format>; a paid book or a video only has its sample. */
    private fun file(exchange: HttpExchange, name: String) {
        val sample = name.substringBefore('.').endsWith("-sample")
        val id = name.substringBefore('.').removeSuffix("-sample")
        val book = books.firstOrNull { it.getInt("id").toString() == id && it.optString("format") == name.substringAfter('.') }
        when {
            book == null || (sample && !book.optBoolean("sample")) -> exchange.reply(404, "text/plain", "Not found")
            !sample && !free(book) -> exchange.reply(403, "text/plain", "This book is not free")
            else -> exchange.reply(200, type(book.getString("format")), bytes(book, sample))
        }
    }

    private fun free(book: JSONObject) = book.optString("type", "book") != "video" && book.optDouble("price", 0.0) <= 0.0

    private fun bytes(book: JSONObject, sample: Boolean) =
        StubBookFiles.book(book.getString("format"), book.getString("title") + if (sample) " (sample)" else "", book.getString("author"), sample)

    private fun HttpExchange.json(body: JSONObject) = reply(200, "application/json", body.toString())
}

/** The content type a file of [format] is served with. */
internal fun type(format: String): String = when (format) {
    "epub" -> "application/epub+zip"
    "pdf" -> "application/pdf"
    "mp3" -> "audio/mpeg"
    else -> "text/plain; charset=utf-8"
}
