// Stand-in for Project Gutenberg's OPDS catalog, https://www.gutenberg.org: the search feed
// (/ebooks/search.opds/?query=…&start_index=…, 25 entries a page with a rel="next" link while more
// remain), each book's own feed (/ebooks/<id>.opds) with its acquisition links, the files those links
// name, and cover thumbnails. Its books are the "gutenberg" list of stubs/books.json. A book marked
// "serve": "page" hands out an HTML page instead of its EPUB, and one marked "serve": "huge" announces a
// 300 MB file, so the app's refusals can be seen.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import org.json.JSONObject

internal object StubGutenberg {
    private const val PAGE_SIZE = 25
    private const val ATOM = "application/atom+xml;profile=opds-catalog"

    private val books: List<JSONObject> get() = StubServer.data.getJSONArray("gutenberg").map { it as JSONObject }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val book = Regex("/ebooks/(\\d+)\\.(.+)").matchEntire(path)?.let { match ->
            books.firstOrNull { it.getInt("id").toString() == match.groupValues[1] }?.to(match.groupValues[2])
        }
        when {
            path == "/ebooks/search.opds/" -> exchange.reply(200, ATOM, search(exchange.params()))
            book != null && book.second == "opds" -> exchange.reply(200, ATOM, feed(book.first))
            book != null -> file(exchange, book.first, book.second)
            path.startsWith("/cache/epub/") && path.endsWith(".png") ->
                exchange.reply(200, "image/png", StubBookFiles.cover("gutenberg:" + path.split('/')[3]))
            else -> exchange.reply(404, "text/plain", "Not found")
        }
    }

    private fun search(query: Map<String, String>): String {
        val text = query["query"].orEmpty()
        val found = books.filter { matches(text, it.getString("title"), it.getString("author")) }
        val start = (query["start_index"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val page = found.drop(start - 1).take(PAGE_SIZE)
        val search = "/ebooks/search.opds/?query=${URLEncoder.encode(text, Charsets.UTF_8)}"
        val next = if (start - 1 + PAGE_SIZE < found.size) {
            """  <link rel="next" type="$ATOM" title="Next Page" href="${xml("$search&start_index=${start + PAGE_SIZE}")}"/>"""
        } else {
            ""
        }
        // Like the real feed, the first entry is a navigation entry, not a book.
        val sort = """  <entry>
    <id>https://www.gutenberg.org${xml("$search&sort_order=title")}</id>
    <title>Sort Alphabetically by Title</title>
    <link type="$ATOM" rel="subsection" href="${xml("$search&sort_order=title")}"/>
  </entry>"""
        val entries = page.joinToString("\n") { book ->
            val id = book.getInt("id")
            """  <entry>
    <id>https://www.gutenberg.org/ebooks/$id.opds</id>
    <title>${xml(book.getString("title"))}</title>
    <content type="text">${xml(book.getString("author"))}</content>
    <link type="$ATOM" rel="subsection" href="/ebooks/$id.opds"/>
    <link type="image/png" rel="http://opds-spec.org/image/thumbnail" href="/cache/epub/$id/pg$id.cover.small.png"/>
  </entry>"""
        }
        return atom("Books: $text", search, "$next\n$sort\n$entries")
    }

    /** A book's own feed: one entry with an acquisition link per format. */
    private fun feed(book: JSONObject): String {
        val id = book.getInt("id")
        val links = book.getJSONArray("formats").map { it.toString() }.joinToString("\n") { format ->
            val length = if (book.optString("serve") == "huge") HUGE else bytes(book, format).size.toLong()
            """    <link type="${type(format)}" rel="http://opds-spec.org/acquisition" length="$length" href="/ebooks/$id.${suffix(format)}"/>"""
        }
        val entry = """  <entry>
    <id>urn:gutenberg:$id:2</id>
    <title>${xml(book.getString("title"))}</title>
    <author><name>${xml(book.getString("author"))}</name></author>
    <rights>Public domain in the USA.</rights>
$links
    <link type="image/png" rel="http://opds-spec.org/image" href="/cache/epub/$id/pg$id.cover.medium.png"/>
  </entry>"""
        return atom(book.getString("title"), "/ebooks/$id.opds", entry)
    }

    private fun file(exchange: HttpExchange, book: JSONObject, suffix: String) {
        val format = book.getJSONArray("formats").map { it.toString() }.firstOrNull { suffix(it) == suffix }
        when {
            format == null -> exchange.reply(404, "text/plain", "Not found")
            book.optString("serve") == "page" ->
                exchange.reply(200, "text/html", "<!DOCTYPE html><html><body><h1>One moment…</h1><p>Checking your browser.</p></body></html>")
            book.optString("serve") == "huge" -> {
                // Zeros until the client hangs up, which the app does once it reads the length.
                exchange.responseHeaders.set("Content-Type", type(format))
                exchange.sendResponseHeaders(200, HUGE)
                exchange.responseBody.use { out ->
                    val zeros = ByteArray(64 * 1024)
                    var sent = 0L
                    while (sent < HUGE) { out.write(zeros, 0, minOf(zeros.size.toLong(), HUGE - sent).toInt()); sent += zeros.size }
                }
            }
            else -> exchange.reply(200, type(format), bytes(book, format))
        }
    }

    private const val HUGE = 300_000_000L

    private fun suffix(format: String) = when (format) {
        "epub" -> "epub3.images"
        "txt" -> "txt.utf-8"
        else -> format
    }

    private fun bytes(book: JSONObject, format: String) =
        StubBookFiles.book(format, book.getString("title"), book.getString("author"))

    private fun atom(title: String, self: String, body: String) = """<?xml version="1.0" encoding="utf-8"?>
<feed xmlns="http://www.w3.org/2005/Atom" xmlns:opds="http://opds-spec.org/2010/catalog">
  <id>https://www.gutenberg.org${xml(self)}</id>
  <title>${xml(title)}</title>
  <updated>2025-01-01T00:00:00Z</updated>
  <link rel="self" type="$ATOM" href="${xml(self)}"/>
$body
</feed>
"""
}
