package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read every page's text (a failed page reads as empty), then hand the lot to the
 * main thread in a single step. */
internal suspend fun AppModel.indexPdf(pdf: PdfBook, session: ReaderSession) {
    // A failed page becomes "", so texts[i] still matches page i.
    val texts = (0 until pdf.pageCount).map { page -> runCatching { pdf.text(page) }.getOrDefault("") }
    withContext(Dispatchers.Main) { applyPageTexts(session, texts) }
}
