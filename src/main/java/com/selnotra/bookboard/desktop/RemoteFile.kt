package com.selnotra.bookboard.desktop

/** A downloadable file offered by a source. */
data class RemoteFile(
    val url: String,
    val format: BookFormat,
    val sizeBytes: Long,
)
