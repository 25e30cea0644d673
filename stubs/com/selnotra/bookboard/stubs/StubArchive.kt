// Stand-in for the Internet Archive, https://archive.org: the advancedsearch JSON API
// (/advancedsearch.php?q=…&rows=…&page=…&output=json, answering response.numFound, start and docs), the
// metadata API (/metadata/<identifier>, answering the item's files), the files under /download/ and
// the item pictures under /services/img/. Its items are the "archive" list of stubs/books.json, all
// public domain; the query's title words and year range are applied.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject

internal object StubArchive {
    private val items: List<JSONObject> get() = StubServer.data.getJSONArray("archive").map { it as JSONObject }

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.split('/')
        // The identifier follows /metadata/ and /download/, and /services/img/.
        val id = if (path.startsWith("/services/img/")) parts.getOrNull(3) else parts.getOrNull(2)
        val item = items.firstOrNull { it.getString("id") == id }
        when {
            path == "/advancedsearch.php" -> exchange.reply(200, "application/json", search(exchange.params()).toString())
            // An unknown identifier gets an empty object, as the real API answers.
            path.startsWith("/metadata/") -> exchange.reply(200, "application/json", (item?.let(::metadata) ?: JSONObject()).toString())
            path.startsWith("/download/") && item != null && parts.size == 4 -> {
                val format = item.getJSONArray("formats").map { it.toString() }.firstOrNull { parts[3] == "${item.getString("id")}.$it" }
                if (format == null) exchange.reply(404, "text/plain", "Not found") else exchange.reply(200, type(format), bytes(item, format))
            }
            path.startsWith("/services/img/") && item != null -> exchange.reply(200, "image/png", StubBookFiles.cover("archive:$id"))
            else -> exchange.reply(404, "text/plain", "Not found")
        }
    }

    /** Items whose title or creator has every word of the query's title:( … ), within its year range. */
    private fun search(query: Map<String, String>): JSONObject {
        val q = query["q"].orEmpty()
        val text = Regex("title:\\(([^)]*)\\)").find(q)?.groupValues?.get(1).orEmpty()
        val years = Regex("year:\\[(\\d+) TO (\\d+)]").find(q)?.groupValues?.let { it[1].toInt()..it[2].toInt() } ?: 0..9999
        val found = items.filter { matches(text, it.getString("title"), it.getString("creator")) && it.getInt("year") in years }
        val rows = (query["rows"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val start = ((query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * rows
        val docs = found.drop(start).take(rows).map { item ->
            JSONObject()
                .put("identifier", item.getString("id"))
                .put("title", item.getString("title"))
                .put("creator", item.getString("creator"))
                .put("year", item.getInt("year").toString())
                .put("language", "eng")
                .put("licenseurl", "http://creativecommons.org/publicdomain/mark/1.0/")
        }
        return JSONObject()
            .put("responseHeader", JSONObject().put("status", 0).put("QTime", 1))
            .put("response", JSONObject().put("numFound", found.size).put("start", start).put("docs", JSONArray(docs)))
    }

    private fun metadata(item: JSONObject): JSONObject {
        val id = item.getString("id")
        val files = item.getJSONArray("formats").map { it.toString() }.map { format ->
            JSONObject().put("name", "$id.$format").put("source", "derivative")
                .put("format", if (format == "pdf") "Text PDF" else "EPUB").put("size", bytes(item, format).size.toString())
        } + JSONObject().put("name", "${id}_meta.xml").put("source", "metadata").put("format", "Metadata")
        return JSONObject()
            .put("files", JSONArray(files))
            .put("metadata", JSONObject().put("identifier", id).put("title", item.getString("title"))
                .put("creator", item.getString("creator")).put("year", item.getInt("year").toString()).put("mediatype", "texts"))
    }

    private fun bytes(item: JSONObject, format: String) =
        StubBookFiles.book(format, item.getString("title"), item.getString("creator"))
}
