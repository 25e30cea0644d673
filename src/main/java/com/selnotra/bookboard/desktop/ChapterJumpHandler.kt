/*
 * Int callback forwarding each chapter index to the model's goToChapter.
 */
package com.selnotra.bookboard.desktop

internal class ChapterJumpHandler(private val model: AppModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        model.goToChapter(index)
    }
}
