/*
 * One book's detail page as parseBookDetail builds it; pages is blank when the catalog sends none
 * or zero.
 */
package com.selnotra.bookboard.desktop

data class BookInfo(
    val book: RemoteBook,
    val description: String,
    val sample: RemoteFile?,
    val pages: String,
    val language: String,
    val price: Double,
)
