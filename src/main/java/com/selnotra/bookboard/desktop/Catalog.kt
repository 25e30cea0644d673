package com.selnotra.bookboard.desktop

import java.io.IOException
import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource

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
        val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "")
        if (safe.isBlank()) return null
        return archiveFile(get("https://archive.org/metadata/$safe"), safe)
    }

    private val http: HttpClient = HttpClient.newBuilder()
        // Same-or-safer redirects only: an https answer never leads to plain http.
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    /** Largest answer read from a catalog: 4 MB. */
    private const val MAX_ANSWER = 4 * 1024 * 1024

    /** One page of text from a catalog. A failure says why in its message, which the pages show. */
    @JvmStatic
    fun get(url: String): String =
        send(request(url).header("Accept", "application/json, application/atom+xml;q=0.9, */*;q=0.5").GET().build())

    /** [base] with [params] as its query, each name and value encoded. */
    @JvmStatic
    fun queryUrl(base: String, params: Map<String, String>): String {
        if (params.isEmpty()) return base
        fun encode(text: String) = URLEncoder.encode(text, Charsets.UTF_8)
        return base + "?" + params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
    }

    /** The book-detail request: a POST of [body] as JSON to the catalog. */
    @JvmStatic
    fun postDetail(body: String): String =
        send(
            request("https://catalog-api.example/api/book-detail")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
        )

    private fun request(url: String): HttpRequest.Builder {
        val uri = URI.create(url)
        if (!uri.scheme.equals("https", true)) error("Blocked address.")
        return HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", "BookBoard/1.0 (Desktop; +https://site.example)")
    }

    private fun send(request: HttpRequest): String {
        val host = request.uri().host
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: HttpTimeoutException) {
            error("$host did not answer in time.")
        } catch (e: IOException) {
            error("$host could not be reached.")
        }
        response.body().use { body ->
            if (response.statusCode() !in 200..299) error("$host answered with an error (HTTP ${response.statusCode()}).")
            // One byte past the limit tells an answer that is exactly the limit from a longer one.
            val bytes = try { body.readNBytes(MAX_ANSWER + 1) } catch (e: IOException) { error("$host stopped answering.") }
            if (bytes.size > MAX_ANSWER) error("$host sent too much.")
            return String(bytes, Charsets.UTF_8)
        }
    }

    // ── The BookBoard catalog's JSON ─────────────────────────────────────
    //
    // A book:  {"book_id": 12, "title": "…", "author_name": "…", "book_type": "book" | "video",
    //           "price": "0.00", "file_type": "epub" | "pdf" | "txt" | "mp3", "file_url": "https://…",
    //           "file_size": 12345, "cover_image": "https://…"}
    // A list:  {"current_page": 1, "last_page": 3, "data": [book, …]}
    // Shelves: {"data": [{"title": "…", "books": [book, …]}, …]}
    // Detail:  {"data": book + {"description": "…", "pages": 120, "language": "English",
    //           "sample_url": "https://…", "sample_type": "epub", "sample_size": 2345}}

    /** One page of catalog books; more pages follow while the current page is before the last. */
    @JvmStatic
    fun parseBookBoard(json: String, page: Int): RemotePage {
        val root = JSONObject(json)
        val hits = books(root.optJSONArray("data"))
        val current = root.optInt("current_page", page)
        return RemotePage(hits, current < root.optInt("last_page", current))
    }

    /** The catalog's own shelves for a dashboard tab; empty shelves are left out. */
    @JvmStatic
    fun parseDashboard(json: String): List<DashRow> {
        val rows = JSONObject(json).optJSONArray("data") ?: return emptyList()
        return (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val books = books(row.optJSONArray("books"))
            if (books.isEmpty()) null else DashRow(row.optString("title", "").trim().ifBlank { "Books" }, books)
        }
    }

    /** The detail page of [book]. The answer's fresher copy of the book wins when it is the same book. */
    @JvmStatic
    fun parseBookDetail(json: String, book: RemoteBook): BookInfo {
        val data = JSONObject(json).optJSONObject("data") ?: error("Book details could not load.")
        val fresh = bookOf(data)?.takeIf { it.id == book.id } ?: book
        val sample = data.optString("sample_url", "").trim().takeIf { it.startsWith("https://") }?.let { url ->
            val format = formatNamed(data.optString("sample_type", "")) ?: formatNamed(url.substringAfterLast('.'))
            format?.let { RemoteFile(url, it, data.optLong("sample_size", -1L)) }
        }
        return BookInfo(
            book = fresh,
            description = data.optString("description", "").trim(),
            sample = sample,
            pages = data.opt("pages")?.toString()?.trim()?.takeUnless { it == "null" || it == "0" }.orEmpty(),
            language = data.optString("language", "").trim(),
            price = price(data),
        )
    }

    private fun books(items: JSONArray?): List<RemoteBook> =
        (0 until (items?.length() ?: 0)).mapNotNull { index -> items?.optJSONObject(index)?.let(::bookOf) }

    /** One catalog book, or null without a numeric id and a title. */
    private fun bookOf(item: JSONObject): RemoteBook? {
        val id = item.opt("book_id")?.toString()?.trim().orEmpty()
        val title = item.optString("title", "").trim()
        if (!id.matches(Regex("\\d{1,12}")) || title.isEmpty()) return null
        val video = item.optString("book_type", "").equals("video", true)
        val price = price(item)
        val format = formatNamed(item.optString("file_type", ""))
        val url = item.optString("file_url", "").trim()
        // A video or a paid book is listed but locked; only a free book carries its file.
        val file = if (!video && price <= 0.0 && format != null && url.startsWith("https://")) {
            RemoteFile(url, format, item.optLong("file_size", -1L))
        } else {
            null
        }
        val detail = when {
            video -> "Video"
            price > 0.0 -> "Paid · %.2f".format(Locale.ROOT, price)
            format != null -> "Free · ${format.name}"
            else -> "Free"
        }
        return RemoteBook(
            source = RemoteSource.BOOKBOARD,
            id = id,
            title = title,
            author = item.optString("author_name", "").trim(),
            detail = detail,
            coverUrl = item.optString("cover_image", "").trim().takeIf { it.startsWith("https://") },
            locked = video || price > 0.0,
            download = file,
        )
    }

    /** The price as a number; the catalog sends it as text or number, blank meaning free. */
    private fun price(item: JSONObject): Double =
        item.opt("price")?.toString()?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0

    private fun formatNamed(name: String): BookFormat? = when (name.trim().lowercase()) {
        "epub" -> BookFormat.EPUB
        "pdf" -> BookFormat.PDF
        "txt", "text" -> BookFormat.TXT
        "mp3", "audio" -> BookFormat.MP3
        else -> null
    }

    // ── Project Gutenberg: OPDS (Atom) feeds ─────────────────────────────

    /** One page of a Gutenberg search feed; a `rel="next"` link means there is another. */
    @JvmStatic
    fun parseGutenberg(xml: String): RemotePage {
        val feed = parseFeed(xml)
        val hits = children(feed, "entry").mapNotNull { entry ->
            // Only entries that are books: their id names /ebooks/<number>. Navigation entries
            // such as the sort links are skipped.
            val id = gutenbergId(entry) ?: return@mapNotNull null
            val title = childText(entry, "title").ifBlank { return@mapNotNull null }
            val author = children(entry, "author").firstOrNull()?.let { childText(it, "name") }.orEmpty()
                .ifBlank { childText(entry, "content") }
            val cover = links(entry).firstOrNull { it.rel.startsWith("http://opds-spec.org/image") }?.href
            RemoteBook(
                source = RemoteSource.GUTENBERG,
                id = id,
                title = title,
                author = author,
                detail = "Public domain",
                coverUrl = cover?.let { resolve("https://www.gutenberg.org/ebooks/search.opds/", it) }
                    ?.takeIf { it.startsWith("https://") },
            )
        }
        return RemotePage(hits, links(feed).any { it.rel == "next" })
    }

    /** The book's own file from its feed: EPUB first, then PDF, then audio, then plain text. */
    @JvmStatic
    fun gutenbergFile(xml: String, id: String): RemoteFile? {
        val entry = children(parseFeed(xml), "entry").firstOrNull { gutenbergId(it) == id } ?: return null
        val offered = links(entry).filter { it.rel == "http://opds-spec.org/acquisition" || it.rel.startsWith("http://opds-spec.org/acquisition/") }
        for ((type, format) in listOf(
            "application/epub+zip" to BookFormat.EPUB,
            "application/pdf" to BookFormat.PDF,
            "audio/mpeg" to BookFormat.MP3,
            "text/plain" to BookFormat.TXT,
        )) {
            val link = offered.firstOrNull { it.type.substringBefore(';').trim().equals(type, true) } ?: continue
            val url = resolve("https://www.gutenberg.org/ebooks/$id.opds", link.href) ?: continue
            if (url.startsWith("https://")) return RemoteFile(url, format, link.length)
        }
        return null
    }

    private class FeedLink(val rel: String, val type: String, val href: String, val length: Long)

    private fun parseFeed(xml: String): Element {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        // A feed has no business declaring a DOCTYPE, so none is read.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return try {
            factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
        } catch (e: Exception) {
            error("Project Gutenberg sent something that is not a feed.")
        }
    }

    private fun children(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
            .filter { (it.localName ?: it.nodeName.substringAfter(':')) == name }
    }

    private fun childText(parent: Element, name: String): String =
        children(parent, name).firstOrNull()?.textContent?.replace(Regex("\\s+"), " ")?.trim().orEmpty()

    private fun links(parent: Element): List<FeedLink> =
        children(parent, "link").mapNotNull { link ->
            val href = link.getAttribute("href").trim().ifEmpty { return@mapNotNull null }
            FeedLink(link.getAttribute("rel").trim(), link.getAttribute("type").trim(), href,
                link.getAttribute("length").trim().toLongOrNull() ?: -1L)
        }

    /**
     * The number in an entry's id: 2701 in "https://www.gutenberg.org/ebooks/2701.opds" or in
     * "urn:gutenberg:2701:2".
     */
    private fun gutenbergId(entry: Element): String? =
        Regex("(?:/ebooks/|urn:gutenberg:)(\\d{1,9})(?:\\.opds|:|/?$)").find(childText(entry, "id"))?.groupValues?.get(1)

    private fun resolve(base: String, href: String): String? =
        runCatching { URI.create(base).resolve(href.trim()).toString() }.getOrNull()

    // ── Archive.org: advancedsearch and metadata JSON ────────────────────

    /**
     * One page of Archive.org search results. Only public-domain items dated up to [ceiling] are kept,
     * whatever the search returned; more pages follow while this page ends before `numFound`.
     */
    @JvmStatic
    fun parseArchive(json: String, page: Int, ceiling: Int): RemotePage {
        val response = JSONObject(json).optJSONObject("response") ?: error("Archive.org sent no results.")
        val docs = response.optJSONArray("docs") ?: JSONArray()
        val hits = (0 until docs.length()).mapNotNull { index ->
            val doc = docs.optJSONObject(index) ?: return@mapNotNull null
            val id = doc.optString("identifier", "").trim()
            if (!id.matches(Regex("[A-Za-z0-9._-]{1,100}"))) return@mapNotNull null
            val year = Regex("\\d{3,4}").find(doc.opt("year")?.toString().orEmpty())?.value?.toInt()
            if (year == null || year > ceiling) return@mapNotNull null
            if (!firstText(doc, "licenseurl").contains("publicdomain", true)) return@mapNotNull null
            RemoteBook(
                source = RemoteSource.ARCHIVE,
                id = id,
                title = firstText(doc, "title").ifBlank { id },
                author = firstText(doc, "creator"),
                detail = "$year · Public domain",
                coverUrl = "https://archive.org/services/img/$id",
            )
        }
        // Pages are 20 rows: page 2 holds rows 21 to 40.
        val start = response.optLong("start", (page - 1) * 20L)
        return RemotePage(hits, start + docs.length() < response.optLong("numFound", 0L))
    }

    /** The item's own book file from its metadata: an EPUB first, else a PDF. */
    @JvmStatic
    fun archiveFile(json: String, id: String): RemoteFile? {
        val files = JSONObject(json).optJSONArray("files") ?: return null
        val offered = (0 until files.length()).mapNotNull { files.optJSONObject(it) }
            // Files kept back from the public, and any name that climbs out of the item, are skipped.
            .filter { !it.optString("private", "").equals("true", true) }
            .filter { val name = it.optString("name", ""); name.isNotBlank() && ".." !in name && !name.startsWith("/") }
        for ((extension, format) in listOf(".epub" to BookFormat.EPUB, ".pdf" to BookFormat.PDF)) {
            val file = offered.firstOrNull { it.optString("name").endsWith(extension, true) } ?: continue
            val path = file.optString("name").split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
            return RemoteFile("https://archive.org/download/$id/$path", format, file.opt("size")?.toString()?.toLongOrNull() ?: -1L)
        }
        return null
    }

    /** A text field that the search may send as one string or as a list; the first entry wins. */
    private fun firstText(doc: JSONObject, name: String): String = when (val value = doc.opt(name)) {
        is JSONArray -> value.optString(0, "")
        null -> ""
        else -> value.toString()
    }.replace(Regex("\\s+"), " ").trim()
}
