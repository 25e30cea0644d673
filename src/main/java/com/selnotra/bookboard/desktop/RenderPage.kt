package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// If another render started or the reader changed meanwhile, the result is stale
// and is dropped instead of replacing the current page image.
class RenderPage(
    private val pdf: PdfBook,
    private val page: Int,
    private val gen: Int,
    private val appModel: AppModel,
    private val session: ReaderSession,
) {
    suspend operator fun invoke() {
        // A failed render becomes a null image and is handed on like a successful one.
        val image = runCatching { pdf.render(page).toComposeImageBitmap() }.getOrNull()
        // The comparison and the update both run on Main, so no other Main work lands between
        // them.
        withContext(Dispatchers.Main) {
            if (gen == appModel.renderGen && appModel.reader == session) session.pageImage = image
        }
    }
}
