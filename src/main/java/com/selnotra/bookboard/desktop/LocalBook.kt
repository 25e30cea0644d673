/*
 * One library entry, keyed by its absolute path, as built by scanBooks.
 */
package com.selnotra.bookboard.desktop

data class LocalBook(
    val path: String,
    val title: String,
    val author: String,
    val format: BookFormat,
    val lastOpened: Long,
    val downloaded: Boolean,
)
