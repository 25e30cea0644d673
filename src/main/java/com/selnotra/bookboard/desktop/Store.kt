package com.selnotra.bookboard.desktop

import java.io.File

/** Reads and writes `library.json`, and owns the folder the app saves downloaded books to. */
class Store(val dir: File) {
    private val file = File(dir, "library.json")

    private val downloads: File = File(dir, "downloads")

    var saved: Saved = Saved()

    fun load() {
        dir.mkdirs()
        downloads.mkdirs()
        // With no file yet, every setting starts at its default.
        saved = if (file.isFile) StoreFormat.read(file.readText()) else Saved()
    }

    /**
     * Write to a temp file and rename it over `library.json`; if the rename fails, copy its text
     * across instead.
     */
    fun write() {
        dir.mkdirs()
        downloads.mkdirs()
        val tmp = File(dir, "library.json.tmp")
        tmp.writeText(StoreFormat.write(saved))
        // renameTo is platform-dependent and may not replace an existing file; copying the text
        // across keeps the write from being lost.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }
}
