/*
 * Reads a file that another writer is still growing, blocking until enough bytes exist. Until
 * done() is true it keeps 16 KiB behind the end, stop() ends reading early, and onWait reports
 * entering and leaving each wait.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

internal class TailStream(
    file: File,
    private val done: () -> Boolean,
    private val stop: () -> Boolean,
    private val onWait: (Boolean) -> Unit,
) : InputStream() {
    private val raf = RandomAccessFile(file, "r")
    private val path = file
    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var waiting = false
        while (!stop()) {
            // Until the download is done, stay 16 KiB behind the end of the file.
            val safe = if (done()) path.length() else (path.length() - 16_384L).coerceAtLeast(0L)
            val pos = raf.filePointer
            if (pos < safe) {
                if (waiting) onWait(false)
                // Never reads past the safe limit: with pos 0, safe 10,000 and len 65,536, at most
                // 10,000 bytes are read.
                val count = raf.read(b, off, minOf(len.toLong(), safe - pos).toInt())
                if (count > 0) return count
            }
            // Ends the stream only once the writer is done and every byte is read.
            if (done() && raf.filePointer >= path.length()) return -1
            if (!waiting) { waiting = true; onWait(true) }
            // Polls every 40 ms; onWait(true) fires once per wait.
            Thread.sleep(40)
        }
        return -1
    }

    override fun close() { runCatching { raf.close() } }
}
