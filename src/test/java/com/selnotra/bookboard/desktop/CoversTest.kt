/*
 * These tests check the cover cache that Covers keeps under a root folder, keyed by the book's
 * path: writing, reading, the mark for a missing cover and deletion. They also check isImage,
 * which decides what may enter the cache and be read back from it.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CoversTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `a cover is kept per book until deleted, and a found cover clears the missing mark`() {
        val book = "/books/a.epub"
        Covers.markMissing(root, book)
        assertTrue(Covers.missed(root, book))
        // A write of bytes that are not a picture returns null, and the missing mark stays.
        assertNull(Covers.write(root, book, "not a picture at all".toByteArray()))
        assertNull(Covers.read(root, book))
        assertTrue(Covers.missed(root, book))
        val png = pngOf(4, 3)
        Covers.write(root, book, pngOf(5))
        // The second write replaces the first, and a stored picture clears the missing mark.
        Covers.write(root, book, png)
        assertArrayEquals(png, Covers.read(root, book))
        assertFalse(Covers.missed(root, book))
        assertNull(Covers.read(root, "/books/b.epub"))
        Covers.markMissing(root, book)
        // Deleting removes both the picture and the missing mark.
        Covers.delete(root, book)
        assertNull(Covers.read(root, book))
        assertFalse(Covers.missed(root, book))
    }

    @Test
    fun `read refuses a cached file that is no longer a picture`() {
        Covers.write(root, "/books/a.epub", pngOf(2))
        // The cached file is overwritten with plain text, so read must check its content.
        File(root, "covers").listFiles()!!.single().writeText("x".repeat(40))
        assertNull(Covers.read(root, "/books/a.epub"))
    }

    @Test
    fun `isImage knows PNG, JPEG, GIF and WebP headers of a sensible size`() {
        // With the JPEG header, 12 bytes in all are accepted but 11 are refused, and so is about 2
        // MB; RIFF files pass only as WEBP, not WAVE.
        val jpeg = byteArrayOf(-1, -40, -1)
        assertTrue(listOf(pngOf(1), jpeg + ByteArray(9), "GIF89a".toByteArray() + ByteArray(6), "RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray()).all(Covers::isImage))
        assertFalse(listOf(jpeg + ByteArray(8), "RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray(), jpeg + ByteArray(2_000_000)).any(Covers::isImage))
    }
}
