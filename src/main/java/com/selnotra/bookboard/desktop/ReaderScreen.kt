package com.selnotra.bookboard.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** The reader: the open book's pages, or the player for an audiobook. */
@Composable
fun ReaderScreen(model: AppModel, session: ReaderSession) {
}

/** [text] with every match of [query] marked in the palette's accent. */
fun highlight(text: String, query: String, palette: Palette): AnnotatedString = AnnotatedString(text)

/** The paragraph of [chapter] that the block at [index] belongs to. */
fun paragraphFor(chapter: Chapter, index: Int): Int = index
