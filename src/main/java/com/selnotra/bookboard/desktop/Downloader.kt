package com.selnotra.bookboard.desktop

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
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

    private val http: HttpClient = HttpClient.newBuilder()
        // Sources hand files out through redirects to their mirrors; never from https to http.
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    /** Opens [url] for reading; the caller checks the status and closes the body. */
    @JvmStatic
    fun openStream(url: String, kind: NetKind, timeout: Duration): HttpResponse<InputStream> {
        val uri = URI.create(url)
        if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank()) error("Blocked address.")
        val request = HttpRequest.newBuilder(uri)
            .timeout(timeout)
            .header("User-Agent", "BookBoard/1.0 (Desktop; +https://site.example)")
            .header("Accept", kind.accept)
            .GET()
            .build()
        return try {
            http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: HttpTimeoutException) {
            error("${uri.host} did not answer in time.")
        } catch (e: IOException) {
            error("${uri.host} could not be reached.")
        }
    }

    /**
     * Copies [input] into [dest], reporting bytes so far against [total] (-1 when unknown), and
     * throws [TooLargeException] as soon as more than [cap] bytes arrive. With [live] every write
     * goes straight to the file, so a player reading it while it grows sees each piece at once.
     */
    @JvmStatic
    fun writeCapped(
        input: InputStream,
        dest: File,
        total: Long,
        cap: Long,
        onProgress: (Long, Long) -> Unit,
        live: Boolean = false,
    ) {
        val file = FileOutputStream(dest)
        val output: OutputStream = if (live) file else file.buffered(64 * 1024)
        output.use {
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The cap counts what really arrives, since a server may send more than it announced.
                if (copied + read > cap) throw TooLargeException()
                output.write(buffer, 0, read)
                copied += read
                onProgress(copied, total)
            }
        }
    }

    /** Whether [file] starts like a [format] book, by the same rules as [Vault.read]. */
    @JvmStatic
    fun valid(file: File, format: BookFormat): Boolean {
        if (!file.isFile) return false
        val head = file.inputStream().use { it.readNBytes(4) }
        // Fewer than four bytes pass only as text.
        if (head.size < 4) return format == BookFormat.TXT
        return when (format) {
            BookFormat.EPUB -> head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()
            BookFormat.PDF -> head.contentEquals("%PDF".toByteArray())
            BookFormat.TXT -> true
            BookFormat.MP3 -> isMp3(head)
        }
    }
}

/** What a download is for, which sets what the server is asked to send. */
enum class NetKind(val accept: String) {
    /** A book or audiobook file. */
    FILE("*/*"),
    /** A cover picture. */
    COVER("image/*"),
}

/** A remote cover picture, or null when it cannot be fetched or is not an image. */
fun fetchCover(url: String): ByteArray? {
    val response = runCatching { Downloader.openStream(url, NetKind.COVER, Duration.ofSeconds(20)) }.getOrNull() ?: return null
    return response.body().use { body ->
        // One byte over the image limit is enough to refuse an oversized picture.
        if (response.statusCode() !in 200..299) null else runCatching { body.readNBytes(2_000_001) }.getOrNull()
    }?.takeIf { Covers.isImage(it) }
}
