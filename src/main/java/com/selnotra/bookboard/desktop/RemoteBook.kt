package com.selnotra.bookboard.desktop

/** A book found in an online source. */
data class RemoteBook(
    val source: RemoteSource,
    /** The source's own id for the book. */
    val id: String,
    val title: String,
    val author: String,
    /** Extra line shown under the title. */
    val detail: String,
    val coverUrl: String?,
    val locked: Boolean = false,
    /** The downloadable file, when the source offers one. */
    val download: RemoteFile? = null,
) {
    /** Source name plus id. */
    val key: String get() = "${source.name}:$id"
}
