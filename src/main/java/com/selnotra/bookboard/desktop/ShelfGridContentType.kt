/*
 * Maps a grid index to contentType(items[index]); an index outside items throws.
 */
package com.selnotra.bookboard.desktop

internal class ShelfGridContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
