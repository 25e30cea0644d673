/*
 * Int callback forwarding each bookmark index to the model's removeBookmark.
 */
package com.selnotra.bookboard.desktop

internal class BookmarkRemover(private val model: AppModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        model.removeBookmark(index)
    }
}
