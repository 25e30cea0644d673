/*
 * Represents content as one of two fixed kinds: plain text, or a picture held as raw bytes.
 */
package com.selnotra.bookboard.desktop

sealed interface Block {
    data class Text(val text: String) : Block
    data class Picture(val bytes: ByteArray) : Block
}
