package com.selnotra.bookboard.desktop

import java.io.File

/**
 * An audio file to play; a temporary one is shredded on close.
 */
class AudioTrack(val file: File, private val temporary: Boolean) : AutoCloseable {
    override fun close() {
        // Files that are not temporary are left in place.
        if (temporary) Vault.shred(file)
    }
}
