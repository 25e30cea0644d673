/*
 * Fills a lazy list with one RemoteCard per book of a DashRow, each in a 148 dp wide box and given
 * the palette and model.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class DashRowContent(
    private val row: DashRow,
    private val palette: Palette,
    private val model: AppModel,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Each item key is the row title followed by the book key, so the same book in two rows
        // gets distinct keys.
        scope.items(
            row.books,
            key = { book -> row.title + book.key },
        ) { book ->
            Box(Modifier.width(148.dp), contentAlignment = Alignment.TopStart) {
                RemoteCard(book, palette, model)
            }
        }
    }
}
