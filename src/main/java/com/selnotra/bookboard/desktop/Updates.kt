/*
 * Gates the desktop app on a remote version manifest, then downloads, verifies, unpacks and
 * relaunches into a newer build. `check` fetches the manifest, compares its version with the
 * built-in "1.0.0" and, for a newer version, picks the entry for this operating system, yielding
 * an `UpdateCheck` result. The caller passes the `Required` release to `install`, which downloads
 * to a `.part` file and checks its SHA-256 against the manifest. Only then does `install` unpack
 * the archive under `root/updates` and locate the launcher. `handoff` then starts that launcher
 * once this process exits; all three steps share one redirect-free HTTP client and the same URL
 * rule.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream
import org.json.JSONObject

// Required update gate for the desktop app.
internal object Updates {
    private const val MANIFEST_URL = "https://updates.example/desktop/version.json"
    /**
     * Size limits guard against oversized responses: 500 MiB for the download, 800 MiB summed
     * across unpacked entries, 4,000 archive entries, and 100,000 characters of manifest text.
     */
    private const val MAX_ZIP_BYTES = 500L * 1024 * 1024
    private const val MAX_MANIFEST_BYTES = 100_000
    private const val MAX_ENTRIES = 4_000
    private const val MAX_UNPACKED_BYTES = 800L * 1024 * 1024

    private val http: HttpClient = HttpClient.newBuilder()
        // Redirects are followed by hand so every hop is checked against the allowed address.
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    // Unreachable on any network or parse failure; Required when a newer version
    // is published for this computer; Current otherwise.
    fun check(): UpdateCheck {
        // Any exception in this block, including the blocked-address check, timeouts or a bad
        // status, is turned into `Unreachable` by the catch below.
        val json: String = try {
            val url = URI.create(MANIFEST_URL)
            if (url.host != "updates.example" || url.path != "/desktop/version.json") {
                throw IllegalStateException("Blocked address.")
            }
            val request = HttpRequest
                .newBuilder(url)
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "BookBoard/1.0 (Desktop; +https://site.example)")
                .header("Accept", "application/json")
                .GET()
                .build()
            // The client never follows redirects, so a 3xx manifest response falls into the
            // non-2xx branch and fails the check.
            val response = http.send(request, HttpResponse.BodyHandlers.ofString())
            // A missing manifest counts as this build's own version.
            if (response.statusCode() == 404) {
                """{"version":"1.0.0"}"""
            } else {
                if (response.statusCode() !in 200..299) throw IllegalStateException("Update check failed.")
                // The limit is applied to the decoded string's length, after the whole body has
                // already been read.
                response.body().also {
                    if (it.length > MAX_MANIFEST_BYTES) {
                        throw IllegalStateException("Update check was too large.")
                    }
                }
            }
        } catch (e: Exception) {
            return UpdateCheck.Unreachable
        }
        return try {
            val os = desktopOs()
            val root = JSONObject(json)
            val latest = root.optString("version", "").trim()
            // The installed version is fixed here, so a 404 manifest always compares equal and
            // yields `Current`.
            val installed = numbers("1.0.0")
            val remote = numbers(latest)
            // The version lists are compared segment by segment, padding the shorter one with
            // zeros. For example, [1,0,0] against [1,0,0,1] differs first at index 3 (0 vs 1), so
            // it is newer. "1.0" pads to [1,0,0], finds no difference, gets null and so is not
            // newer.
            val newer = if (installed == null || remote == null) {
                false
            } else {
                val size = maxOf(installed.size, remote.size)
                (0 until size).firstNotNullOfOrNull { index ->
                    val a = installed.getOrElse(index) { 0 }
                    val b = remote.getOrElse(index) { 0 }
                    if (a == b) null else b > a
                } == true
            }
            if (!newer) return UpdateCheck.Current
            if (numbers(latest) == null) throw IllegalStateException("This update version is not valid.")
            // Each OS has its own manifest key, matching `desktopOs()` ("mac", "windows" or
            // "linux"), and that object must hold `url` and `sha256`.
            val target = root.optJSONObject(os)
                ?: throw IllegalStateException("This update is not published for this computer.")
            val url = target.optString("url", "").trim()
            val sha = target.optString("sha256", "").trim()
            // The release URL must pass the same host and path rule that `install` enforces again
            // before downloading. The digest must be exactly 64 hex characters.
            if (!releaseUrlAllowed(url) || !"[0-9a-fA-F]{64}".toRegex().matches(sha)) {
                throw IllegalStateException("This update is not a BookBoard download.")
            }
            UpdateCheck.Required(
                RemoteRelease(
                    version = latest,
                    notes = root.optString("notes", "").trim().take(400),
                    url = url,
                    sha256 = sha.lowercase(),
                ),
            )
        } catch (e: Exception) {
            UpdateCheck.Unreachable
        }
    }

    // Download, verify, unpack, and return the new launcher. Nothing becomes the
    // canonical installed app until every byte has matched the manifest digest.
    fun install(
        root: File,
        release: RemoteRelease,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // These checks are repeated because `install` takes any `RemoteRelease`, not only one
        // built by `check`.
        if (!releaseUrlAllowed(release.url)) throw IllegalStateException("This update address is not allowed.")
        if (!"[0-9a-fA-F]{64}".toRegex().matches(release.sha256)) {
            throw IllegalStateException("This update has no checksum.")
        }

        // Both file names come from the manifest version, which `check` limits to dotted digits.
        val updates = File(root, "updates").apply { mkdirs() }
        val zip = File(updates, "${release.version}.zip")
        val partial = File(updates, "${release.version}.zip.part")
        var current = URI.create(release.url)
        var body: InputStream? = null
        var total = 0L
        // A loop over 0..2 allows at most three requests. If the third is still a redirect, `body`
        // stays null and the code below reports too many redirects.
        for (redirect in 0..2) {
            if (!releaseUrlAllowed(current.toString())) {
                throw IllegalStateException("This update address is not allowed.")
            }
            val request = HttpRequest
                .newBuilder(current)
                .timeout(Duration.ofMinutes(20))
                .header("User-Agent", "BookBoard/1.0 (Desktop; +https://site.example)")
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            when {
                response.statusCode() in 300..399 -> {
                    val location = response.headers().firstValue("location").orElse(null)
                    response.body().close()
                    if (location.isNullOrBlank()) {
                        throw IllegalStateException("Redirect without a location.")
                    }
                    // A relative Location is resolved against the current URL, and the next
                    // iteration re-checks the result against the allowed address.
                    current = current.resolve(location)
                }
                response.statusCode() !in 200..299 -> {
                    response.body().close()
                    throw IllegalStateException("The update could not be downloaded.")
                }
                else -> {
                    // A missing Content-Length gives -1, which passes this check; the copy loop
                    // below then enforces the same cap on the bytes actually read.
                    total = response.headers().firstValueAsLong("content-length").orElse(-1L)
                    if (total > MAX_ZIP_BYTES) {
                        response.body().close()
                        throw IllegalStateException("This update is too large.")
                    }
                    body = response.body()
                    break
                }
            }
        }
        val source = body ?: throw IllegalStateException("Too many redirects.")
        partial.parentFile?.mkdirs()
        source.use { input ->
            partial.outputStream().use { output ->
                var copied = 0L
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    if (copied > MAX_ZIP_BYTES) {
                        throw IllegalStateException("This update is too large.")
                    }
                    output.write(buffer, 0, read)
                    // `total` may be -1 when the server sent no length, so progress receivers must
                    // handle an unknown total.
                    onProgress(copied, total)
                }
            }
        }

        // The digest covers the complete `.part` file. On mismatch it is deleted so no unverified
        // bytes stay under the final name.
        if (!sha256(partial).equals(release.sha256, ignoreCase = true)) {
            partial.delete()
            throw IllegalStateException("The download did not match BookBoard's checksum.")
        }
        // This clears an earlier download of the same version, since `renameTo` is not guaranteed
        // to overwrite an existing file.
        if (zip.exists()) zip.delete()
        if (!partial.renameTo(zip)) throw IllegalStateException("The update could not be saved.")

        val destination = File(updates, "app-${release.version}")
        // Any earlier unpack of this version is removed first so stale files cannot mix with the
        // new ones.
        if (destination.exists()) destination.deleteRecursively()
        destination.mkdirs()
        val canonicalDestination = destination.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { archive ->
            var entries = 0
            var unpacked = 0L
            while (true) {
                val entry = archive.nextEntry ?: break
                entries += 1
                // Entries are counted before directories are skipped, so directory entries also
                // count toward the 4,000 limit.
                if (entries > MAX_ENTRIES) throw IllegalStateException("This update is not a BookBoard app.")
                if (entry.isDirectory) continue
                // Backslashes are normalised first so Windows-style names face the same checks.
                // "a/../b", "/etc/x" and "a//b" are all rejected, because of a ".." segment, a
                // leading slash and an empty segment respectively.
                val relative = entry.name.replace('\\', '/')
                if (
                    relative.isBlank() ||
                    relative.startsWith("/") ||
                    relative.split("/").any { it == ".." || it.isBlank() }
                ) {
                    throw IllegalStateException("This update is not a BookBoard app.")
                }
                // Validate before creating anything. canonicalFile follows symlinks in
                // ancestors, so normalized strings alone are not containment proof.
                val target = File(canonicalDestination, relative).canonicalFile
                // The separator suffix stops a sibling such as "app-1.2x" from passing a plain
                // prefix test against "app-1.2".
                if (
                    target != canonicalDestination &&
                    !target.path.startsWith(canonicalDestination.path + File.separator)
                ) {
                    throw IllegalStateException("This update is not a BookBoard app.")
                }
                target.parentFile?.mkdirs()
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = archive.read(buffer)
                        if (read < 0) break
                        // `unpacked` accumulates across all entries, so the cap applies to the
                        // archive's total expanded size rather than to each file.
                        unpacked += read
                        if (unpacked > MAX_UNPACKED_BYTES) {
                            throw IllegalStateException("This update is too large.")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }

        // On macOS, clear the extended attributes (such as quarantine) of the unpacked app.
        if (desktopOs() == "mac") {
            // Failures of `xattr` are ignored, and `waitFor` makes the attributes be cleared
            // before the launcher is searched for and started.
            runCatching {
                ProcessBuilder("xattr", "-cr", destination.absolutePath)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor()
            }
        }
        // Three kinds of file count as a launcher candidate: a non-.dylib file under a bundle's
        // Contents/MacOS/, or a file named exactly "bookboard.exe" or "bookboard".
        val entry = destination.walkTopDown()
            .maxDepth(6)
            .filter { file ->
                file.isFile && run {
                    val path = file.path.replace('\\', '/')
                    path.contains(".app/Contents/MacOS/") &&
                        path.substringAfterLast('/').let { '/' !in it && !it.endsWith(".dylib") } ||
                        file.name == "bookboard.exe" ||
                        file.name == "bookboard"
                }
            }
            .toList()
        // The preference order is the macOS bundle executable, then the Windows executable, then
        // the plain Unix binary, each taking the first match in walk order.
        return entry.firstOrNull { it.path.replace('\\', '/').contains(".app/Contents/MacOS/") }
            ?: entry.firstOrNull { it.name == "bookboard.exe" }
            ?: entry.firstOrNull { it.name == "bookboard" }
            ?: throw IllegalStateException("This update did not include the app.")
    }

    // A detached script waits for this process to exit, then starts the new launcher;
    // on macOS it opens the enclosing .app bundle instead. Windows has no bash, so there the
    // launcher itself is started.
    fun handoff(launcher: File) {
        // The result of `setExecutable` is ignored; on Windows the executable bit has no effect.
        launcher.setExecutable(true)
        val directory = File(System.getProperty("user.home"), ".bookboard-desktop").apply { mkdirs() }
        val relaunch = File(directory, "relaunch.sh")
        val executable = launcher.canonicalFile
        // The search walks up from the executable's folder to the nearest ancestor whose name ends
        // in ".app". On macOS, `open -n` on that bundle starts a fresh instance.
        val bundle = generateSequence(executable.parentFile) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
        val open = if (desktopOs() == "mac" && bundle != null) {
            "open -n ${shellQuote(bundle.absolutePath)}"
        } else {
            "${shellQuote(executable.absolutePath)} &"
        }
        // The script polls `pgrep` for this app's main class up to 25 times, 0.3 s apart, so it
        // waits at most about 7.5 s before launching regardless.
        relaunch.writeText(
            "#!/bin/bash\n" +
                "for i in \$(seq 1 25); do pgrep -f com.selnotra.bookboard.desktop.MainKt >/dev/null 2>&1 || break; sleep 0.3; done\n" +
                open + "\n",
        )
        relaunch.setExecutable(true)
        // On Windows the script is still written, but the launcher is started directly without
        // waiting for this process to exit.
        val command = if (desktopOs() == "windows") listOf(executable.absolutePath)
            else listOf("/bin/bash", relaunch.absolutePath)
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    private fun releaseUrlAllowed(value: String): Boolean {
        // A malformed string makes `URI.create` throw and yields false. An opaque URI has a null
        // path and also returns false.
        val url = runCatching { URI.create(value) }.getOrNull() ?: return false
        return "https".equals(url.scheme, ignoreCase = true) &&
            url.host == "updates.example" &&
            url.userInfo.isNullOrBlank() &&
            url.query == null &&
            url.fragment == null &&
            (url.path ?: return false).let { path ->
                path.startsWith("/desktop/") && path.endsWith(".zip") && !path.contains("..")
            }
    }

    /**
     * Each embedded single quote closes the quoting, adds an escaped quote and reopens it, so a'b
     * becomes 'a'\''b'.
     */
    private fun shellQuote(value: String) = "'${value.replace("'", "'\\''")}'"

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is formatted as two lowercase hex digits, giving 64 characters comparable with
        // the manifest digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun numbers(version: String): List<Int>? {
        // The pattern accepts two to four dot-separated digit groups, so "1" or "1.0.0.0.0"
        // returns null. A group too large for Int would make `toInt` throw, which the caller in
        // `check` catches.
        if (!"\\d+(\\.\\d+){1,3}".toRegex().matches(version)) return null
        return version.split('.').map(String::toInt)
    }

    private fun desktopOs(): String {
        // Matching is by substring on the lowercased `os.name`, and anything that contains neither
        // "mac" nor "win" is treated as Linux.
        val value = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            value.contains("mac") -> "mac"
            value.contains("win") -> "windows"
            else -> "linux"
        }
    }
}
