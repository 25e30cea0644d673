/*
 * Maps a list index to its key by calling key(items[index]).
 */
package com.selnotra.bookboard.desktop

internal class ShelfItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
