/*
 * True only when Vault.peek returns non-null for the target file.
 */
package com.selnotra.bookboard.desktop

import java.io.File

class StreamAudioCheck(private val target: File) {
    suspend operator fun invoke(): Boolean = Vault.peek(target) != null
}
