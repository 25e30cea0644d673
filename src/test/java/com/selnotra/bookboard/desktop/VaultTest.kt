/*
 * Exercises Vault, which seals book files into containers under a root folder so the body does not
 * appear in the file's bytes, while a header with format, title and author stays readable. The
 * tests cover reading a container back, refusing changed bytes, a missing key and a body of the
 * wrong kind, adopting plain files from an older downloads folder, sorting containers by the
 * source named in their key, and cleaning up leftovers. The seal helper writes the body into
 * source.bin in the root and seals it to the path Vault.path derives from the key.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class VaultTest {
    @TempDir
    lateinit var root: File

    private fun seal(key: String, body: String, format: BookFormat = BookFormat.TXT, title: String = "Title"): File {
        val source = File(root, "source.bin").apply { writeText(body) }
        return Vault.path(root, key).also { Vault.seal(root, it, source, format, title, "Author") }
    }

    @Test
    fun `a sealed book reads back, with only its header in the clear`() {
        // The title has leading spaces and 200 characters; peek returns it trimmed and cut to 160.
        val target = seal("BOOKBOARD:7", "Call me Ishmael.", title = "  " + "T".repeat(200))
        assertEquals("Call me Ishmael.", String(Vault.read(target)))
        assertEquals(SealInfo(BookFormat.TXT, "T".repeat(160), "Author"), Vault.peek(target))
        // ISO_8859_1 maps each byte to one character, so this searches the raw bytes for the body
        // text.
        assertFalse(String(target.readBytes(), Charsets.ISO_8859_1).contains("Ishmael"))
        // The vault directory holds only the container; source.bin stays in the root.
        assertEquals(listOf(target), Vault.directory(root).listFiles()!!.toList())
        // A plain file with no seal header gives null from peek.
        assertNull(Vault.peek(File(root, "source.bin").apply { writeText("plain text, long enough to peek at") }))
    }

    @Test
    fun `read refuses a changed container, another key and a body of the wrong kind`() {
        val target = seal("BOOKBOARD:1", "Plain words of the book.")
        val original = target.readBytes()
        fun refused(change: (ByteArray) -> Unit) {
            target.writeBytes(original.copyOf().also(change))
            assertThrows<Exception> { Vault.read(target) }
        }
        // Changing one byte 20 from the end must make read fail.
        refused { it[it.size - 20] = (it[it.size - 20] + 1).toByte() }
        // The title is authenticated although it is readable.
        refused { it[7] = 'X'.code.toByte() }
        // After the original bytes are restored, deleting vault.key from the root alone makes read
        // fail.
        target.writeBytes(original)
        File(root, "vault.key").delete()
        assertThrows<Exception> { Vault.read(target) }
        // A body sealed as EPUB that is not a zip is refused, with an IllegalStateException and a
        // fixed message.
        val epub = seal("BOOKBOARD:2", "no zip here", BookFormat.EPUB)
        assertEquals("This saved book could not be opened.", assertThrows<IllegalStateException> { Vault.read(epub) }.message)
        // The same two bytes read as TXT but are refused as PDF.
        assertEquals("ab", String(Vault.read(seal("BOOKBOARD:3", "ab"))))
        assertThrows<IllegalStateException> { Vault.read(seal("BOOKBOARD:4", "ab", BookFormat.PDF)) }
    }

    @Test
    fun `adopt seals old downloads, reports old and new paths and shreds the originals`() {
        val old = File(root, "downloads").apply { mkdirs() }
        val epub = File(old, "Sea Tales.epub").apply { writeText("PK and the rest") }
        val txt = File(old, "notes.txt").apply { writeText("Some notes.") }
        val part = File(old, "half.pdf.part").apply { writeText("half") }
        val other = File(old, "picture.jpg").apply { writeText("kept") }
        // adopt returns a map from each old absolute path to the path of its new container, keyed
        // "legacy:" plus the file name.
        val moved = Vault.adopt(root)
        assertEquals(
            mapOf(
                epub.absolutePath to Vault.path(root, "legacy:Sea Tales.epub").absolutePath,
                txt.absolutePath to Vault.path(root, "legacy:notes.txt").absolutePath,
            ),
            moved,
        )
        // The adopted originals and the .part file are gone, while a file of another kind is left
        // in place.
        assertFalse(epub.exists() || txt.exists() || part.exists())
        assertTrue(other.exists())
        val sealed = File(moved.getValue(epub.absolutePath))
        assertArrayEquals("PK and the rest".toByteArray(), Vault.read(sealed))
        // The title is the file name without its extension, and the author is empty.
        assertEquals(SealInfo(BookFormat.EPUB, "Sea Tales", ""), Vault.peek(sealed))
        // Adopted containers are known as the app's own books without any numbered round.
        assertEquals(moved.values.associateWith { "BOOKBOARD" }, Vault.classifySealed(root, emptyMap(), maxRounds = 1))
    }

    @Test
    fun `classifySealed names numbered containers by source and leaves the rest local`() {
        val book = seal("BOOKBOARD:3", "a book")
        // A key with a ":sample" suffix still counts as its source's.
        val sample = seal("BOOKBOARD:4:sample", "a sample")
        val free = seal("GUTENBERG:2", "a free book")
        val unknown = seal("somewhere else", "a stranger")
        val known = seal("BOOKBOARD:5", "already known")
        // A container already listed in the known map is left out of the result, and one with an
        // unrecognized key is LOCAL.
        assertEquals(
            mapOf(book to "BOOKBOARD", sample to "BOOKBOARD", free to "GUTENBERG", unknown to "LOCAL").mapKeys { it.key.absolutePath },
            Vault.classifySealed(root, mapOf(known.absolutePath to "BOOKBOARD"), maxRounds = 10),
        )
    }

    @Test
    fun `prepare removes leftovers of interrupted seals and reads`() {
        val kept = seal("BOOKBOARD:1", "kept")
        val vault = Vault.directory(root)
        // Leftover names ending in .bbk.seal or .bbk.part, and read- or cover- files ending in
        // .bin, are all created so prepare must remove each kind.
        listOf("x.bbk.seal", "y.bbk.part", "read-1.bin", "cover-2.bin").forEach { File(vault, it).writeText("x") }
        Vault.prepare(root)
        // Only the sealed container remains.
        assertEquals(listOf(kept.name), vault.list()!!.toList())
    }
}
