package com.selnotra.bookboard.desktop

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Cover images cached on disk, keyed by a hash of the book's path,
 * plus marker files for books whose cover could not be found.
 */
object Covers {
    /**
     * The cached cover for one book, or null. Bytes that are not an
     * image are refused.
     */
    fun read(root: File, bookPath: String): ByteArray? {
        val file = imageFile(root, bookPath)
        // The length is checked before reading so an oversized file is never loaded.
        if (!file.isFile || file.length() !in 32..2_000_000) return null
        val bytes = file.readBytes()
        return bytes.takeIf { isImage(it) }
    }

    /** Written through a temporary file, then moved into place; clears the missing marker. */
    fun write(root: File, bookPath: String, bytes: ByteArray): File? {
        if (!isImage(bytes)) return null
        val file = imageFile(root, bookPath)
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".part")
        temp.writeBytes(bytes)
        // The target is removed first because the Files.move fallback does not replace an existing
        // file.
        if (file.exists()) file.delete()
        if (!temp.renameTo(file)) Files.move(temp.toPath(), file.toPath())
        // Once a cover exists, missed() stops reporting this book.
        File(file.path + ".none").delete()
        return file
    }

    /** A book with no cover found is remembered by a marker file. */
    fun missed(root: File, bookPath: String): Boolean = marker(root, bookPath).isFile

    fun markMissing(root: File, bookPath: String) {
        val marker = marker(root, bookPath)
        marker.parentFile?.mkdirs()
        // Only the marker's existence matters, and an existing marker is left as is.
        if (!marker.exists()) marker.writeBytes(byteArrayOf(0))
    }

    fun delete(root: File, bookPath: String) {
        imageFile(root, bookPath).delete()
        marker(root, bookPath).delete()
    }

    @JvmStatic
    fun isImage(bytes: ByteArray): Boolean {
        // At least 12 bytes are needed because the RIFF/WEBP check reads bytes 8 to 11. Larger
        // than 2,000,000 bytes is refused, the same upper limit read() uses.
        if (bytes.size < 12 || bytes.size > 2_000_000) return false
        return (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) ||
            (bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()) ||
            (bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte()) ||
            (bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) &&
                bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()))
    }

    @JvmStatic
    private fun imageFile(root: File, bookPath: String): File {
        // The same path always maps to the same name: the first 32 hex characters of its SHA-256.
        val digest = MessageDigest.getInstance("SHA-256").digest(bookPath.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }.take(32)
        return File(File(root, "covers"), "$name.img")
    }

    /**
     * The marker sits beside the image, named like it plus ".none".
     */
    private fun marker(root: File, bookPath: String): File = File(imageFile(root, bookPath).path + ".none")
}
