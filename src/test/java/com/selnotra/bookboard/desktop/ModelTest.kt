/*
 * These tests check the model's background work: paths dropped into the open queue, an audiobook
 * that plays while downloading and is then sealed into the vault, the vault's upkeep at startup,
 * and saving on close. Each test builds a model, acts through onMain and polls with waitUntil,
 * since the work ends on other threads.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The model's own jobs: the open queue, a streamed audiobook, the vault's upkeep at start, and closing. */
class ModelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a book written into the open queue opens within the poll interval`() {
        val model = newModel()
        val book = File(dir, "queued.txt").apply { writeText("Chapter 1\n\nHanded over.") }
        // One absolute path per line is appended, and the file must be emptied once the book has
        // opened.
        File(model.store.dir, "open.queue").appendText(book.absolutePath + "\n")
        waitUntil(3, "the queued book") { model.reader?.book?.path == book.absolutePath }
        assertEquals(0L, File(model.store.dir, "open.queue").length())
    }

    @Test
    fun `a remote audiobook plays as it streams, then is sealed into the vault and its play copy shredded`() {
        val model = newModel()
        // Book 1010 from a Gutenberg search for "tales" is an MP3, so opening it starts audio
        // playback.
        val book = Catalog.gutenberg("tales", 1).hits.single { it.id == "1010" }
        onMain { model.openDetail(book) }
        // It plays from the play copy the download writes into.
        waitUntil(what = "playback") {
            // Playback has started from the play copy only when the clock has moved past 0:00.
            model.reader?.audio?.file?.name?.startsWith("play-") == true && model.audioPlaying && model.audioElapsed != "0:00"
        }
        val target = Vault.path(model.store.dir, book.key)
        // downloadKey returns to null once the download and sealing are done.
        waitUntil(what = "the sealed copy") { model.downloadKey == null }
        assertEquals(SealInfo(BookFormat.MP3, "Tales of the Sea", "Various"), Vault.peek(target))
        assertEquals("GUTENBERG", onMain { model.store.saved.origins[target.absolutePath] })
        onMain { model.closeReader() }
        // After the reader closes, the sealed container is the only file left in the vault.
        assertEquals(listOf(target), Vault.directory(model.store.dir).listFiles()!!.toList())
    }

    @Test
    fun `at start the vault adopts old downloads, shreds play files and records where sealed books came from`() {
        val home = freshHome()
        val data = File(home, ".bookboard-desktop")
        // The old download and the leftover play file are created before the model starts, so
        // startup has to deal with them.
        val old = File(data, "downloads/Old Notes.txt").apply { parentFile.mkdirs(); writeText("Kept.") }
        val play = File(Vault.directory(data), "play-1.bin").apply { parentFile.mkdirs(); writeText("left over") }
        val first = newModel(home)
        waitUntil(what = "the adopted book") { first.books.any { it.title == "Old Notes" && it.downloaded } }
        assertFalse(old.exists())
        assertFalse(play.exists())
        val sealed = onMain { first.books.single().path }
        // flush writes the state out, so the next model on the same home reads it.
        onMain { first.flush() }
        // The next start finds the sealed book and names its source.
        val next = newModel(home)
        waitUntil(what = "its origin") { next.store.saved.origins[sealed] == "BOOKBOARD" }
    }

    @Test
    fun `closing flushes the open book's place and the settings at once`() {
        val home = freshHome()
        val book = File(dir, "long.txt").apply { writeText((1..30).joinToString("\n\n") { "Paragraph $it." }) }
        val model = newModel(home)
        onMain { model.openExternal(book) }
        waitUntil(what = "the reader") { model.reader != null }
        onMain {
            // The place and font size are changed and flushed together, and library.json is read
            // straight afterwards.
            model.rememberParagraph(12)
            model.chooseFont(24)
            model.flush()
        }
        val saved = StoreFormat.read(File(home, ".bookboard-desktop/library.json").readText())
        assertEquals(12, saved.progress[book.absolutePath]?.place?.paragraph)
        assertEquals(24, saved.fontSize)
    }
}
