/*
 * Holds a book's title and author together with a Long mtime value.
 */
package com.selnotra.bookboard.desktop

data class CachedMeta(val title: String, val author: String, val mtime: Long)
