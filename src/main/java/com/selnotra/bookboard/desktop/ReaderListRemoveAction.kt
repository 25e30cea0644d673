/*
 * Binds a row index so a click calls onRemove with it.
 */
package com.selnotra.bookboard.desktop

internal class ReaderListRemoveAction(private val onRemove: (Int) -> Unit, private val index: Int) :
    () -> Unit {
    override fun invoke() {
        onRemove(index)
    }
}
