/*
 * Maps a grid index to its key by calling key(items[index]).
 */
package com.selnotra.bookboard.desktop

internal class ShelfGridItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
