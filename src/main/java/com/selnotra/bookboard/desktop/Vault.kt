/*
 * Stores books in an encrypted vault under a root folder. seal writes a container made of a
 * plaintext header (magic, format code, length-prefixed title and author), a random 12-byte nonce
 * and AES-GCM ciphertext, and read reverses it with the one key kept for that root. The header
 * fields are also fed to the cipher as associated data, so peek can show title and format without
 * the key, while any change to them makes decryption fail. Container names are truncated SHA-256
 * digests of a key string, and classifySealed works back to a source label by hashing candidate
 * strings. prepare creates the folder and clears leftovers, and adopt calls it before moving books
 * from the old downloads folder into the vault and shredding the originals.
 */
package com.selnotra.bookboard.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps finished books unreadable without BookBoard.
 *
 * A local key encrypts each file. Title and author are kept in the plaintext
 * header of the container and authenticated as associated data.
 */
object Vault {
    /**
     * The ASCII bytes "BBK1" open every container, and readHeader rejects any stream that doesn't
     * start with them.
     */
    private val magic = byteArrayOf('B'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte(), '1'.code.toByte())
    /**
     * This one generator supplies both the per-container nonces and any new 32-byte key.
     */
    private val random = SecureRandom()

    /**
     * read depends on this layout: it takes a container's grandparent folder as the root.
     */
    @JvmStatic
    fun directory(root: File) = File(root, "vault")

    fun prepare(root: File) {
        directory(root).mkdirs()
        ownerOnly(directory(root), directory = true)
        // The key file may not exist yet, and ownerOnly then does nothing; secret restricts it
        // when it creates it.
        ownerOnly(keyFile(root), directory = false)

        // Remove leftovers of interrupted seals and temporary read/cover files.
        directory(root).listFiles()?.forEach { file ->
            if (file.name.endsWith(".part") ||
                file.name.endsWith(".seal") ||
                file.name.startsWith("read-") ||
                file.name.startsWith("cover-")
            ) file.delete()
        }
    }

    /**
     * The name is the first 32 hex digits of SHA-256 over the key, plus ".bbk". The key can't be
     * recovered from the name, which is why classifySealed hashes candidates to match it.
     */
    fun path(root: File, key: String): File =
        File(directory(root), "${digestName(key)}.bbk")

    /**
     * Classifies the containers in the vault by the identity their file name was
     * derived from. Files the caller already knows are skipped.
     *
     * Anything still unmatched after [maxRounds] is classified as local; it
     * remains encrypted in the vault.
     */
    fun classifySealed(
        root: File,
        known: Map<String, String>,
        maxRounds: Int = 200_000,
    ): Map<String, String> {
        // Only .bbk files with no non-blank entry in known are classified, and the result maps
        // each absolute path to "BOOKBOARD", "GUTENBERG" or "LOCAL".
        val files = directory(root).listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.endsWith(".bbk") && known[it.absolutePath].isNullOrBlank() }
        if (files.isEmpty()) return emptyMap()

        val classified = LinkedHashMap<String, String>()
        val unresolved = LinkedHashMap<String, File>()
        files.forEach { file ->
            val info = peek(file)
            val sourceName = info?.format?.let {
                when (it) {
                    BookFormat.EPUB -> "epub"
                    BookFormat.PDF -> "pdf"
                    BookFormat.TXT -> "txt"
                    BookFormat.MP3 -> "mp3"
                }
            }
            // This rebuilds the key adopt uses from the stored title and format. A header titled
            // "Emma" with format EPUB hashes "legacy:Emma.epub", which matches an original file
            // named exactly Emma.epub.
            val legacy = info?.takeIf { sourceName != null }?.let { "legacy:${it.title.trim()}.$sourceName" }
            if (legacy?.let(::digestName) == file.name.removeSuffix(".bbk")) {
                classified[file.absolutePath] = "BOOKBOARD"
            } else {
                // The map is keyed by the digest stem, so claim can find a file with one lookup
                // per candidate.
                unresolved[file.name.removeSuffix(".bbk")] = file
            }
        }
        if (unresolved.isEmpty()) return classified

        // Try numbered identities until every file is claimed or the round limit is reached.
        val digest = MessageDigest.getInstance("SHA-256")
        // Each round hashes three candidates, so the default limit allows up to 600,000 digests.
        // The break stops the search once every file is claimed.
        for (number in 1..maxRounds) {
            claim(unresolved, classified, "BOOKBOARD:$number", "BOOKBOARD", digest)
            claim(unresolved, classified, "BOOKBOARD:$number:sample", "BOOKBOARD", digest)
            claim(unresolved, classified, "GUTENBERG:$number", "GUTENBERG", digest)
            if (unresolved.isEmpty()) break
        }

        // Files that no candidate matched are labelled LOCAL, and that includes files whose header
        // can't be read.
        unresolved.values.forEach { classified[it.absolutePath] = "LOCAL" }
        return classified
    }

    /**
     * Removing the file from unresolved means it is labelled by the first identity that matches
     * and never relabelled.
     */
    private fun claim(
        unresolved: MutableMap<String, File>,
        classified: MutableMap<String, String>,
        identity: String,
        source: String,
        digest: MessageDigest,
    ) {
        val name = digestName(identity, digest)
        val file = unresolved.remove(name) ?: return
        classified[file.absolutePath] = source
    }

    /**
     * The 32-byte hash becomes 64 hex characters, and take(32) keeps the first 16 bytes' worth.
     */
    private fun digestName(key: String, digest: MessageDigest = MessageDigest.getInstance("SHA-256")): String =
        digest.digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)

    fun peek(file: File): SealInfo? {
        // Only the plaintext header is read, so no key is needed and the ciphertext isn't checked.
        // Files under 24 bytes and any read error give null.
        if (!file.isFile || file.length() < 24) return null
        return runCatching { file.inputStream().use(::readHeader) }.getOrNull()
    }

    fun seal(
        root: File,
        target: File,
        source: File,
        format: BookFormat,
        title: String,
        author: String,
    ) {
        target.parentFile?.mkdirs()
        // At most 3 UTF-8 bytes per char keeps title and author within 480 and 360 bytes, under
        // readText's 2,000-byte limit.
        val cleanTitle = title.trim().take(160)
        val cleanAuthor = author.trim().take(120)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret(root), GCMParameterSpec(128, nonce))
        // The associated data is built from the same cleaned values written to the header, so read
        // can rebuild it byte for byte.
        cipher.updateAAD(associated(format, cleanTitle, cleanAuthor))

        // Writing goes to a sibling .seal file, and prepare deletes such a file if sealing is
        // interrupted.
        val partial = File(target.path + ".seal")
        try {
            partial.outputStream().use { sink ->
                sink.write(magic)
                sink.write(code(format))
                writeText(sink, cleanTitle)
                writeText(sink, cleanAuthor)
                sink.write(nonce)
                // Closing this stream finishes the cipher, which appends the 16-byte tag, and also
                // closes sink.
                CipherOutputStream(sink, cipher).use { encrypted ->
                    source.inputStream().use { it.copyTo(encrypted) }
                }
            }
            if (target.exists()) target.delete()
            // Files.move runs when renameTo returns false, and it throws if it fails too.
            if (!partial.renameTo(target)) Files.move(partial.toPath(), target.toPath())
            ownerOnly(target, directory = false)
        } catch (error: Throwable) {
            // On any failure the partial file is removed before the error is rethrown.
            partial.delete()
            throw error
        }
    }

    /** Authenticated and structurally checked before bytes leave the trust boundary. */
    @JvmStatic
    fun read(file: File): ByteArray {
        // The key comes from the grandparent folder, matching the root/vault/name.bbk layout.
        val root = file.parentFile?.parentFile ?: error("This saved book could not be opened.")
        return file.inputStream().use { stream ->
            val info = readHeader(stream) ?: error("This saved book could not be opened.")
            val nonce = stream.readNBytes(12)
            if (nonce.size != 12) error("This saved book could not be opened.")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret(root), GCMParameterSpec(128, nonce))
            cipher.updateAAD(associated(info.format, info.title, info.author))
            // doFinal throws if the ciphertext, the tag or the header-derived associated data was
            // altered, or if the key differs.
            val plain = cipher.doFinal(stream.readBytes())
            // EPUB must start with "PK" and PDF with "%PDF", while TXT accepts anything. Under 4
            // bytes only TXT passes, which also keeps the index reads below in range.
            val valid = if (plain.size < 4) {
                info.format == BookFormat.TXT
            } else when (info.format) {
                BookFormat.EPUB -> plain[0] == 'P'.code.toByte() && plain[1] == 'K'.code.toByte()
                BookFormat.PDF -> plain.copyOfRange(0, 4).contentEquals("%PDF".toByteArray())
                BookFormat.TXT -> true
                BookFormat.MP3 -> isMp3(plain)
            }
            if (!valid) error("This saved book could not be opened.")
            plain
        }
    }

    /**
     * Seals books left in the old downloads directory and shreds the originals.
     * Returns the old path mapped to the container path for every source that
     * was actually removed.
     */
    fun adopt(root: File): Map<String, String> {
        prepare(root)
        val old = File(root, "downloads")
        if (!old.isDirectory) return emptyMap()
        val paths = LinkedHashMap<String, String>()
        old.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            // Interrupted downloads are shredded and are never reported.
            if (file.name.endsWith(".part")) {
                shred(file)
                return@forEach
            }
            // Files that formatOf can't classify stay where they are.
            val format = formatOf(file) ?: return@forEach
            val container = path(root, "legacy:${file.name}")
            // A container with a readable header from an earlier attempt is reused.
            if (peek(container) == null) {
                // The title is the file name without extension and the author is empty, which is
                // the pair classifySealed's legacy check rebuilds.
                seal(root, container, file, format, file.nameWithoutExtension, "")
            }
            val oldPath = file.absolutePath
            shred(file)
            // Only sources that were really removed are reported; the rest stay for a retry.
            if (!file.exists()) paths[oldPath] = container.absolutePath
        }
        return paths
    }

    /** Overwrites the file with zeros, then deletes it. */
    fun shred(file: File) {
        if (!file.isFile) return
        // Failures while overwriting are swallowed, and deletion is still attempted.
        runCatching {
            // The file is written in 64 KiB blocks. For example, a 150,000-byte file takes 65,536
            // + 65,536 + 18,928 bytes.
            val buffer = ByteArray(64 * 1024)
            // Opening the stream truncates the file, so its size is taken first.
            val size = file.length()
            file.outputStream().use { output ->
                var remaining = size
                while (remaining > 0) {
                    val count = minOf(buffer.size.toLong(), remaining).toInt()
                    output.write(buffer, 0, count)
                    remaining -= count
                }
            }
        }
        file.delete()
    }

    /**
     * Fields are read in the order seal writes them, leaving the stream at the nonce. Null means
     * wrong magic, an unknown code, or text that is short or over the limit.
     */
    private fun readHeader(input: InputStream): SealInfo? {
        val first = input.readNBytes(4)
        if (first.size != 4 || !first.contentEquals(magic)) return null
        // read() returns -1 at the end of the stream, and format maps that to null.
        val format = format(input.read()) ?: return null
        val title = readText(input) ?: return null
        val author = readText(input) ?: return null
        return SealInfo(format, title, author)
    }

    private fun secret(root: File): SecretKeySpec {
        val file = keyFile(root)
        // Only a file of exactly 32 bytes is used as the key. Otherwise 32 new random bytes are
        // written over it.
        val raw = if (file.isFile && file.length() == 32L) {
            file.readBytes()
        } else {
            ByteArray(32).also {
                random.nextBytes(it)
                root.mkdirs()
                file.writeBytes(it)
            }.also { ownerOnly(file, directory = false) }
        }
        return SecretKeySpec(raw, "AES")
    }

    private fun keyFile(root: File) = File(root, "vault.key")

    /**
     * This uses the header's own encoding from the format code onward, so a change to any of those
     * header bytes changes the associated data.
     */
    private fun associated(format: BookFormat, title: String, author: String): ByteArray =
        ByteArrayOutputStream().use { out ->
            out.write(code(format))
            writeText(out, title)
            writeText(out, author)
            out.toByteArray()
        }

    /**
     * These codes are stored in headers and associated data, so they must stay the inverse of
     * format.
     */
    private fun code(format: BookFormat) = when (format) {
        BookFormat.EPUB -> 1
        BookFormat.PDF -> 2
        BookFormat.TXT -> 3
        BookFormat.MP3 -> 4
    }

    private fun format(code: Int) = when (code) {
        1 -> BookFormat.EPUB
        2 -> BookFormat.PDF
        3 -> BookFormat.TXT
        4 -> BookFormat.MP3
        else -> null
    }

    private fun writeText(out: OutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length is written as two big-endian bytes, and write keeps the low 8 bits of each.
        // For example, 300 bytes writes 0x01, then 0x2C.
        out.write(bytes.size ushr 8)
        out.write(bytes.size and 0xff)
        out.write(bytes)
    }

    private fun readText(input: InputStream): String? {
        val high = input.read()
        val low = input.read()
        if (high < 0 || low < 0) return null
        val size = (high shl 8) or low
        if (size > 2_000) return null
        val bytes = input.readNBytes(size)
        if (bytes.size != size) return null
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Directories also get execute, which they need to be entered. Missing files are skipped. On
     * file systems without POSIX permissions the call throws UnsupportedOperationException, which
     * runCatching ignores.
     */
    private fun ownerOnly(file: File, directory: Boolean) {
        if (!file.exists()) return
        runCatching {
            val permissions = if (directory) {
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                )
            } else {
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            }
            Files.setPosixFilePermissions(file.toPath(), permissions)
        }
    }
}
