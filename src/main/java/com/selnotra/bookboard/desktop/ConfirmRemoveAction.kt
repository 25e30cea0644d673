/*
 * No-argument callback that completes a pending removal through the model's confirmRemove.
 */
package com.selnotra.bookboard.desktop

internal class ConfirmRemoveAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.confirmRemove()
    }
}
