/*
 * Checks that StoreFormat turns Saved into JSON text and back, and that the reader replaces
 * missing, blank, duplicated and out-of-range values with defaults. Store writes that text to a
 * file under its home folder and loads it again. full sets its fields to values other than the
 * defaults, so a field lost in a round trip breaks the equality.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoreTest {
    @TempDir
    lateinit var dir: File

    /**
     * Covers nested values: a bookmark with an empty label, a Progress holding only a page, and a
     * last-read timestamp.
     */
    private val full = Saved(
        folder = "/books",
        imports = listOf("/elsewhere/a.epub", "/more"),
        night = true,
        fontSize = 22,
        hidden = setOf("/books/gone.pdf"),
        progress = mapOf(
            "/elsewhere/a.epub" to Progress(Place(2, 5, 0), listOf(Bookmark(Place(1, 3, 0), "Storm"), Bookmark(Place(0, 0, 4), "")), 1_700_000_000_123L),
            "/books/b.pdf" to Progress(Place(page = 12)),
        ),
        meta = mapOf("/elsewhere/a.epub" to CachedMeta("Tides", "Ann Lee", 1_699_999_999_000L)),
        pageTheme = "SAGE",
        pageFont = "MONO",
        pageWidth = "NARROW",
        pageLeading = "AIRY",
        origins = mapOf("/elsewhere/a.epub" to "GUTENBERG"),
    )

    @Test
    fun `every field survives a write and a read`() {
        assertEquals(full, StoreFormat.read(StoreFormat.write(full)))
    }

    @Test
    fun `missing, blank and out-of-range values read as defaults`() {
        // Blank text and an empty object both read as the default Saved.
        assertEquals(Saved(), StoreFormat.read("  "))
        assertEquals(Saved(), StoreFormat.read("{}"))
        // In odd, the empty folder falls back to the default, 40 is capped at 36, the blank and
        // repeated imports are reduced to "/a", an empty origin is dropped, a bookmark that is a
        // number is skipped, and a bookmark without a place gets Place().
        val odd = """{"folder": "", "fontSize": 40, "imports": ["/a", "", "/a"], "origins": {"/a": "", "/b": "ARCHIVE"},
            "progress": {"/a": {"bookmarks": [3, {"label": "x"}]}}}"""
        assertEquals(
            Saved(imports = listOf("/a"), fontSize = 36, origins = mapOf("/b" to "ARCHIVE"), progress = mapOf("/a" to Progress(bookmarks = listOf(Bookmark(Place(), "x"))))),
            StoreFormat.read(odd),
        )
        // Writing holds values to the same range: a size of 9 is saved as 14.
        assertTrue(StoreFormat.write(Saved(fontSize = 9)).contains("\"fontSize\": 14"))
    }

    @Test
    fun `a store loads what it wrote, replacing the file each time`() {
        val home = File(dir, "store")
        // load on a new home gives the default Saved and creates the downloads folder.
        val store = Store(home).apply { load() }
        assertEquals(Saved(), store.saved)
        assertTrue(File(home, "downloads").isDirectory)
        store.saved = full
        store.write()
        store.saved = full.copy(night = false)
        // The second write must replace the first, and no library.json.tmp may be left behind
        // afterwards.
        store.write()
        assertEquals(full.copy(night = false), Store(home).apply { load() }.saved)
        assertFalse(File(home, "library.json.tmp").exists())
    }
}
