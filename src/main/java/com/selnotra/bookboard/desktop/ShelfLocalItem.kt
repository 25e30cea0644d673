package com.selnotra.bookboard.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Grid cell for a library book; removal is offered only outside a search. */
internal class ShelfLocalItem(
    private val items: List<LocalBook>,
    private val palette: Palette,
    private val model: AppModel,
    private val searching: Boolean,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val b = items[index]
        // A null remove action drops the removal option while searching. Otherwise a new
        // AskRemoveAction is bound to this book on each composition.
        LocalCard(b, palette, model, remove = if (searching) null else AskRemoveAction(model, b))
    }
}
