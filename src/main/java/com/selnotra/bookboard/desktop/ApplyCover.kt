/*
 * Stores the cover bytes only while this exact session is still the reader.
 */
package com.selnotra.bookboard.desktop

internal fun AppModel.applyCover(session: ReaderSession, bytes: ByteArray?) {
    if (reader === session) audioCoverBytes = bytes
}
