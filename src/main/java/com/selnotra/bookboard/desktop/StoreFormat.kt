/*
 * Converts saved reading state between a Saved value and JSON text. read parses the text and fills
 * defaults for any missing key or section, and write emits the same keys, indented by two spaces.
 * Folder and font size are normalized on both paths, so a value written by write reads back in the
 * same form.
 */
package com.selnotra.bookboard.desktop

import org.json.JSONArray
import org.json.JSONObject

object StoreFormat {
    @JvmStatic
    fun read(text: String): Saved {
        // Blank or whitespace-only text yields a default Saved without parsing; any other text
        // must be a JSON object, or the JSONObject constructor throws.
        if (text.isBlank()) return Saved()
        val root = JSONObject(text)
        val hidden = root.optJSONArray("hidden", null).toStringSet()
        val progress = linkedMapOf<String, Progress>()
        val progressJson = root.optJSONObject("progress", null) ?: JSONObject()
        val keys = progressJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Each progress entry must itself be an object; getJSONObject throws on any other
            // value, which fails the whole read.
            progress[key] = progressJson.getJSONObject(key).toProgress()
        }
        val meta = linkedMapOf<String, CachedMeta>()
        val metaJson = root.optJSONObject("meta", null) ?: JSONObject()
        val metaKeys = metaJson.keys()
        while (metaKeys.hasNext()) {
            val key = metaKeys.next()
            val item = metaJson.getJSONObject(key)
            // Missing fields fall back to empty strings and an mtime of 0.
            meta[key] = CachedMeta(item.optString("title", ""), item.optString("author", ""), item.optLong("mtime", 0L))
        }
        val imports = root.optJSONArray("imports", null).toStringSet().toList()
        val origins = linkedMapOf<String, String>()
        val originJson = root.optJSONObject("origins", null) ?: JSONObject()
        val originKeys = originJson.keys()
        while (originKeys.hasNext()) {
            val key = originKeys.next()
            val value = originJson.optString(key, "")
            // Entries with blank values are dropped, so a blank source written by write is gone
            // after the next read.
            if (value.isNotBlank()) origins[key] = value
        }
        // Font size is clamped, so a stored 40 reads as 36 and 10 as 14; a blank folder becomes
        // null.
        return Saved(root.optString("folder", "").ifBlank { null }, imports, root.optBoolean("night", false),
            root.optInt("fontSize", 18).coerceIn(14, 36), hidden, progress, meta,
            root.optString("pageTheme", "PAPER"), root.optString("pageFont", "SERIF"),
            root.optString("pageWidth", "COMFORT"), root.optString("pageLeading", "EASY"), origins)
    }

    @JvmStatic
    fun write(saved: Saved): String {
        val root = JSONObject()
        // A null folder is stored as an empty string, which read turns back into null.
        root.put("folder", saved.folder ?: "")
        root.put("imports", JSONArray(saved.imports))
        root.put("night", saved.night)
        root.put("fontSize", saved.fontSize.coerceIn(14, 36))
        root.put("pageTheme", saved.pageTheme)
        root.put("pageFont", saved.pageFont)
        root.put("pageWidth", saved.pageWidth)
        root.put("pageLeading", saved.pageLeading)
        root.put("origins", JSONObject().also { obj -> saved.origins.forEach { (path, source) -> obj.put(path, source) } })
        root.put("hidden", JSONArray(saved.hidden.toList()))
        root.put("progress", JSONObject().also { obj -> saved.progress.forEach { (path, value) -> obj.put(path, value.toJson()) } })
        root.put("meta", JSONObject().also { obj ->
            saved.meta.forEach { (path, value) ->
                obj.put(path, JSONObject().put("title", value.title).put("author", value.author).put("mtime", value.mtime))
            }
        })
        return root.toString(2)
    }
}
