/*
 * Converts reading progress to and from org.json objects: a current place, a list of labelled
 * bookmarks and a last-opened timestamp. Reading tolerates missing fields by falling back to zero
 * positions, empty labels or an empty place, so an incomplete record still loads.
 */
package com.selnotra.bookboard.desktop

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toPlace() = Place(optInt("chapter", 0), optInt("paragraph", 0), optInt("page", 0))
internal fun Place.toJson() = JSONObject().put("chapter", chapter).put("paragraph", paragraph).put("page", page)

/**
 * Blank entries are dropped and duplicates collapse; a null array yields an empty set.
 */
internal fun JSONArray?.toStringSet(): Set<String> =
    if (this == null) emptySet() else (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }.toSet()

internal fun JSONObject.toProgress() = Progress(
    place = (optJSONObject("place", null) ?: JSONObject()).toPlace(),
    bookmarks = buildList {
        optJSONArray("bookmarks", null)?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, so one malformed bookmark does not
                // stop the others loading.
                val b = arr.optJSONObject(i, null) ?: continue
                add(Bookmark((b.optJSONObject("place", null) ?: JSONObject()).toPlace(), b.optString("label", "")))
            }
        }
    },
    lastOpened = optLong("lastOpened", 0),
)

internal fun Progress.toJson(): JSONObject {
    val bookmarksArr = JSONArray()
    for (b in bookmarks) bookmarksArr.put(JSONObject().put("label", b.label).put("place", b.place.toJson()))
    return JSONObject()
        .put("place", place.toJson())
        .put("bookmarks", bookmarksArr)
        .put("lastOpened", lastOpened)
}
