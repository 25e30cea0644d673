/*
 * Reads the session book's cover from the store directory, then applies it on the main dispatcher.
 */
package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.loadCover(session: ReaderSession) {
    val bytes = Covers.read(store.dir, session.book.path)
    withContext(Dispatchers.Main) { applyCover(session, bytes) }
}
