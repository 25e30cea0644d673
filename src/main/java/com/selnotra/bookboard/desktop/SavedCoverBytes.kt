package com.selnotra.bookboard.desktop

/** Loads the saved cover bytes of a library book. */
internal class SavedCoverBytes(private val model: AppModel, private val book: LocalBook) {
    /**
     * This call suspends and may return null, so the caller must handle a missing cover.
     */
    suspend fun load(): ByteArray? = model.loadCover(book)
}
