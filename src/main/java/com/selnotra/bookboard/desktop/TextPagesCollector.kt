package com.selnotra.bookboard.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Remembers the reading position from each emitted page number; page 0 is
 * ignored.
 */
internal class TextPagesCollector(
    private val model: AppModel,
    private val chapter: Chapter?,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value == 0) return
        // Emitted pages are 1-based, so page 1 becomes index 0. With a chapter, that index goes
        // through paragraphFor.
        model.rememberParagraph(if (chapter != null) paragraphFor(chapter, value - 1) else value - 1)
    }
}
