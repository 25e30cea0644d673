package com.selnotra.bookboard.desktop

/** Shelf grid item without an explicit key. */
private object ShelfNullKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy grid key each item by its position.
     */
    override fun invoke(item: Any?): Any? = null
}
