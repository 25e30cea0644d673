/*
 * Picks the book at the grid index and renders it with RemoteCard, passing the shared palette and
 * model along.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Grid cell for a remote book. */
internal class ShelfRemoteItem(
    private val items: List<RemoteBook>,
    private val palette: Palette,
    private val model: AppModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        RemoteCard(items[index], palette, model)
    }
}
