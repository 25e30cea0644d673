package com.selnotra.bookboard.desktop

internal class ReaderListKey(private val items: kotlin.collections.List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // This read throws for an index outside the list; the result is always null.
        items[index]
        return null
    }
}
