/*
 * Binds a row index so a click calls onPick with it.
 */
package com.selnotra.bookboard.desktop

internal class ReaderListPickAction(private val onPick: (Int) -> Unit, private val index: Int) :
    () -> Unit {
    override fun invoke() {
        onPick(index)
    }
}
