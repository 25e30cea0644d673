/*
 * These tests check scanBooks, which gathers a library from imported files and folders, the chosen
 * shelf folder and the vault of sealed books. They cover which files are skipped, the ordering,
 * the reuse of cached titles and authors by modification time, and the cap on library size. Each
 * test builds files in a temporary folder, passes a Saved state and a vault folder, and checks the
 * books and cache that come back.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryTest {
    @TempDir
    lateinit var dir: File

    /**
     * Creates the parent folders and writes one character, so the path exists as a file.
     */
    private fun file(path: String) = File(dir, path).apply { parentFile.mkdirs(); writeText("x") }

    /** Seals a small book into the vault under `dir/home` and returns the container. */
    private fun sealed(key: String, title: String): File {
        val home = File(dir, "home")
        // Every call seals the same source.txt; the key alone picks the container's path inside
        // the vault under dir/home.
        return Vault.path(home, key).also { Vault.seal(home, it, file("source.txt"), BookFormat.TXT, title, "Someone") }
    }

    @Test
    fun `scanBooks gathers imports, the folder and the vault, skips what is hidden and puts the latest first`() {
        val imported = file("elsewhere/zebra.txt")
        file("elsewhere/more/yak.pdf")
        val apple = file("shelf/apple.txt")
        file("shelf/deep/er/Mango.mp3")
        // Files in dot folders, build and node_modules, a dot file, an unknown .doc and a path in
        // hidden must all stay out.
        listOf(".git/a.txt", "build/b.txt", "node_modules/c.txt", ".cache/d.txt", "sub/.e.txt", "notes.doc", "gone.txt")
            .forEach { file("shelf/$it") }
        val kept = sealed("BOOKBOARD:1", "Kept Safe")
        // The title is only a space, and the expected list names this book "Saved book".
        sealed("BOOKBOARD:2", " ")
        // A .bbk file that is not a container must not show up as a book.
        File(kept.parentFile, "junk.bbk").writeText("not a container, but long enough")
        val saved = Saved(
            folder = File(dir, "shelf").path,
            imports = listOf(imported.path, File(dir, "elsewhere/more").path),
            hidden = setOf(File(dir, "shelf/gone.txt").absolutePath),
            progress = mapOf(apple.absolutePath to Progress(lastOpened = 5), kept.absolutePath to Progress(lastOpened = 9)),
        )
        val books = scanBooks(saved, kept.parentFile).books
        // Books opened before come first, newest first (9, then 5), and the rest follow by title
        // regardless of case.
        assertEquals(listOf("Kept Safe", "apple", "Mango", "Saved book", "yak", "zebra"), books.map { it.title })
        assertEquals(listOf(true, false, false, true, false, false), books.map { it.downloaded })
        assertEquals(LocalBook(apple.absolutePath, "apple", "", BookFormat.TXT, 5, false), books[1])
        assertEquals(listOf(BookFormat.MP3, BookFormat.PDF), listOf(books[2].format, books[4].format))
    }

    @Test
    fun `cached titles are reused only while the file's mtime matches`() {
        val fresh = file("shelf/fresh.txt")
        val stale = file("shelf/stale.txt")
        val epub = epubOf(File(dir, "shelf/tides.epub"), "<metadata><dc:title>Tides</dc:title><dc:creator>Ann Lee</dc:creator></metadata>")
        // fresh's cache entry keeps its mtime and is reused; stale's is 5 seconds off and is
        // replaced with the name from the file; the EPUB's entry has a matching mtime but a blank
        // title, and its metadata is read again.
        val meta = mapOf(
            fresh.absolutePath to CachedMeta("Cached", "Someone", fresh.lastModified()),
            stale.absolutePath to CachedMeta("Old", "", stale.lastModified() - 5000),
            epub.absolutePath to CachedMeta("", "", epub.lastModified()),
        )
        val scan = scanBooks(Saved(folder = File(dir, "shelf").path, meta = meta), File(dir, "no-vault"))
        assertEquals(listOf("Cached" to "Someone", "stale" to "", "Tides" to "Ann Lee"), scan.books.map { it.title to it.author })
        assertEquals(CachedMeta("stale", "", stale.lastModified()), scan.meta[stale.absolutePath])
        assertEquals(CachedMeta("Tides", "Ann Lee", epub.lastModified()), scan.meta[epub.absolutePath])
    }

    @Test
    fun `the library stops at 4,000 books, earlier sources first`() {
        val shelf = File(dir, "shelf").apply { mkdirs() }
        // Exactly 4,000 books from the folder alone do not reach the cap.
        repeat(4000) { File(shelf, "b$it.txt").createNewFile() }
        assertFalse(scanBooks(Saved(folder = shelf.path), File(dir, "no-vault")).capped)
        val imported = file("first.txt")
        val kept = sealed("BOOKBOARD:1", "Kept Safe")
        // One import and a vault book push the count past 4,000; the import stays and the vault
        // book is left out, as the source that comes later.
        val scan = scanBooks(Saved(imports = listOf(imported.path), folder = shelf.path), kept.parentFile)
        assertTrue(scan.capped)
        assertEquals(4000, scan.books.size)
        assertTrue(scan.books.any { it.path == imported.absolutePath } && scan.books.none { it.downloaded })
    }
}
