/*
 * Uses the book's own download when present, otherwise a per-source catalog lookup, and throws
 * IllegalStateException when neither yields a file.
 */
package com.selnotra.bookboard.desktop

internal fun openRemoteFile(book: RemoteBook): RemoteFile =
    book.download
        ?: when (book.source) {
            RemoteSource.GUTENBERG -> Catalog.gutenbergFile(book.id)
            RemoteSource.ARCHIVE -> Catalog.archiveFile(book.id)
            // Bookboard books rely only on their download field.
            RemoteSource.BOOKBOARD -> null
        } ?: error("No EPUB or PDF was found for this book.")
