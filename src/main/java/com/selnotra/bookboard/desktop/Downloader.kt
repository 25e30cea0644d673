package com.selnotra.bookboard.desktop

import java.io.File
import java.time.Duration

/** Fetches books: downloads into the sealed vault, or streams an audiobook to a plain file. */
object Downloader {

    /** Download into the vault and return the sealed file. Skips if already present. */
    @JvmStatic
    fun download(root: File, book: RemoteBook, file: RemoteFile, onProgress: (Long, Long) -> Unit): File {
        Vault.prepare(root)
        val target = Vault.path(root, book.key)
        // An existing readable vault entry is returned as-is, so a repeat call skips the network
        // entirely.
        if (Vault.peek(target) != null) return target

        val part = File(target.path + ".part")
        val response = openStream(file.url, NetKind.FILE, Duration.ofMinutes(10))
        try {
            check(response.statusCode() in 200..299) { "Download failed (HTTP ${response.statusCode()})." }
            // Size caps: 250 MB for audio, 150 MB for everything else.
            val cap = if (file.format == BookFormat.MP3) 262_144_000L else 157_286_400L
            // The server's length wins and the catalog size is the fallback; an oversized file is
            // refused before anything is written.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(file.sizeBytes)
            if (total > cap) throw TooLargeException()
            try {
                writeCapped(response.body(), part, total, cap, onProgress)
            } catch (t: Throwable) {
                // Any failure, including one thrown by onProgress, removes the partial file before
                // rethrowing.
                Vault.shred(part); throw t
            }
        } finally {
            response.body().close()
        }
        // The body is closed before validation, so invalid bytes are shredded and never sealed.
        if (!valid(part, file.format)) { Vault.shred(part); throw InvalidDownloadException() }
        try {
            Vault.seal(root, target, part, file.format, book.title, book.author)
        } finally {
            // The .part file is removed whether sealing succeeds or throws.
            Vault.shred(part)
        }
        return target
    }

    /** Stream an audiobook straight to a playable plaintext file. */
    @JvmStatic
    fun stream(dest: File, file: RemoteFile, onProgress: (Long, Long) -> Unit) {
        check(file.format == BookFormat.MP3) { "Only an audiobook can stream." }
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()

        val response = openStream(file.url, NetKind.FILE, Duration.ofMinutes(10))
        try {
            check(response.statusCode() in 200..299) { "Playback failed (HTTP ${response.statusCode()})." }
            val total = response.headers().firstValueAsLong("Content-Length").orElse(file.sizeBytes)
            // Audio cap: 250 MB.
            if (total > 262_144_000L) throw TooLargeException()
            try {
                writeCapped(response.body(), dest, total, 262_144_000L, onProgress, true)
            } catch (t: Throwable) {
                Vault.shred(dest); throw t
            }
        } finally {
            response.body().close()
        }
        // A stream that fails validation leaves no playable file behind.
        if (!valid(dest, BookFormat.MP3)) { Vault.shred(dest); throw InvalidDownloadException() }
    }
}
