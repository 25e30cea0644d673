/*
 * Reads the item at index, then returns null as every slot's type.
 */
package com.selnotra.bookboard.desktop

internal class ReaderListContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
