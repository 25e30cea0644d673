/*
 * Renders one dashboard row for a lazy list slot: change bits from the composer decide whether it
 * runs, then it draws the row's title above a horizontal list of book cards. Items, palette and
 * model are fixed at construction, and each call reads items by index.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DashboardRowContent(
    private val items: List<Any?>,
    private val palette: Palette,
    private val model: AppModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // If the caller left the scope bits unset, ask the composer and record 4 if scope changed
        // or 2 if not.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same for index, recording 32 or 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped when the masked bits equal 146: scope and index both unchanged (2
        // and 16), the 128 bit set and the 1 bit clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // An item that is not a DashRow fails this cast.
            val row = items[index] as DashRow
            composer.startReplaceGroup(2043487460)
            val content: @Composable () -> Unit = {
                Column {
                    SectionTitle(row.title, palette)
                    LazyRow(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // One HomeCard per book, looked up by position in row.books.
                        items(row.books.size) { idx -> HomeCard(row.books[idx], palette, model) }
                    }
                }
            }
            // A compiled composable lambda takes (Composer, Int), so it can run on the composer passed in here.
            @Suppress("UNCHECKED_CAST")
            val compiled = content as (Composer, Int) -> Unit
            compiled(composer, 0)
            composer.endReplaceGroup()
        } else composer.skipToGroupEnd()
    }
}
