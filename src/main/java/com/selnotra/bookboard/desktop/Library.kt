/*
 * Scans imported paths, the chosen folder and the vault into one list keyed by absolute path.
 * Local files get titles from a metadata cache keyed on modification time, and EPUB metadata is
 * read only on a miss; vault files get theirs from Vault.peek. Once the 4000-entry cap is reached,
 * nothing more is added.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.nio.file.Files

/**
 * Builds the library list from local files and the vault, reusing cached metadata, and drops
 * hidden entries. Returns the books, the refreshed metadata cache, and a cap flag.
 */
fun scanBooks(saved: Saved, vault: File): Scan {
    // Starts from the saved cache; entries are added or replaced here but never removed.
    val cache = saved.meta.toMutableMap()
    val found = LinkedHashMap<String, LocalBook>() // path -> book
    var capped = false

    fun addFile(file: File, downloaded: Boolean) {
        if (capped || !file.isFile) return
        val format = formatOf(file) ?: return
        val key = file.absolutePath
        if (key in saved.hidden) return
        // Library size cap.
        if (found.size >= 4000) { capped = true; return }

        val mtime = file.lastModified()
        // A cache hit needs the same mtime and a non-blank title; otherwise an EPUB is read again,
        // falling back to the file name when its title is missing or blank.
        val (title, author) = cache[key]?.takeIf { it.mtime == mtime && it.title.isNotBlank() }?.let { it.title to it.author }
            ?: if (format == BookFormat.EPUB) {
                readEpubMeta(file).let { m ->
                    (m?.title?.ifBlank { null } ?: file.nameWithoutExtension) to (m?.author ?: "")
                }.also { cache[key] = CachedMeta(it.first, it.second, mtime) }
            } else {
                file.nameWithoutExtension to "".also { cache[key] = CachedMeta(file.nameWithoutExtension, "", mtime) }
            }
        found[key] = LocalBook(key, title, author, format, saved.progress[key]?.lastOpened ?: 0L, downloaded)
    }

    fun addDir(dir: File, downloaded: Boolean) {
        if (!dir.isDirectory || capped) return
        val root = dir.toPath()
        val ignored = setOf("build", "node_modules", ".gradle", ".git")
        // A walk error ends this folder quietly, keeping the books already added.
        runCatching {
            Files.walk(root, 8).use { stream ->
                for (p in stream) {
                    if (capped) break
                    if (!Files.isRegularFile(p)) continue
                    val rel = root.relativize(p)
                    // Skips any file under an ignored or dot-named folder below the root, and
                    // dot-named files themselves.
                    if (rel.any { it.toString() in ignored || it.toString().startsWith(".") }) continue
                    addFile(p.toFile(), downloaded)
                }
            }
        }
    }

    saved.imports.forEach { path ->
        val f = File(path)
        if (f.isDirectory) addDir(f, false) else addFile(f, false)
    }
    saved.folder?.let { addDir(File(it), false) }

    vault.listFiles()?.forEach { file ->
        if (capped || !file.isFile) return@forEach
        val meta = Vault.peek(file) ?: return@forEach
        val key = file.absolutePath
        if (key in saved.hidden) return@forEach
        if (found.size >= 4000) { capped = true; return@forEach }
        found[key] = LocalBook(key, meta.title.ifBlank { "Saved book" }, meta.author, meta.format, saved.progress[key]?.lastOpened ?: 0L, true)
    }

    // Most recently opened first; never-opened books (0) sort last, and ties go by
    // case-insensitive title.
    val books = found.values.sortedWith(compareByDescending<LocalBook> { it.lastOpened }.thenBy { it.title.lowercase() })
    return Scan(books, cache, capped)
}
