/*
 * Callback that asks the model to confirm removal of one fixed book.
 */
package com.selnotra.bookboard.desktop

internal class AskRemoveAction(private val model: AppModel, private val book: LocalBook) : () -> Unit {
    override fun invoke() {
        model.askRemove(book)
    }
}
