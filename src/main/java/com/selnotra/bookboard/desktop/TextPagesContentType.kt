package com.selnotra.bookboard.desktop

/** Content type of a text page: none. */
internal class TextPagesContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup keeps the bounds check, so an index past items still throws.
        items[index]
        return null
    }
}
