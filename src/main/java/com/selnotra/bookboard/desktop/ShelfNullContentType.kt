package com.selnotra.bookboard.desktop

/**
 * Content-type function that ignores its argument and always returns null.
 */
internal object ShelfNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
