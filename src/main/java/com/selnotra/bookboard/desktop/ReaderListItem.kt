/*
 * Draws one selectable title row of a reader list. The item at index is a String, shown tinted and
 * bold when its index equals selected, with an optional remove icon. Click handlers are
 * ReaderListPickAction and ReaderListRemoveAction objects bound to the row index and remembered
 * per callback and index. As with the dashboard row, the composer's change bits decide whether the
 * row is redrawn or skipped.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ReaderListItem(
    private val items: List<Any?>,
    private val selected: Int,
    private val palette: Palette,
    private val onPick: (Int) -> Unit,
    private val onRemove: ((Int) -> Unit)?,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Unset scope bits are filled in from the composer: 4 if scope changed, 2 if not.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipped when the masked bits equal 146: scope and index unchanged (2 and 16), the 128
        // bit set and the 1 bit clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val title = items[index] as String
            // With selected = 3, only index 3 gets the 0.16-alpha accent background and SemiBold
            // weight; a selected value that matches no index leaves every row plain.
            val current = index == selected
            composer.startReplaceGroup(-1018438557)
            val content: @Composable () -> Unit = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (current) palette.accent.copy(alpha = 0.16f) else Color.Transparent)
                        .clickable(
                            onClick = remember(onPick, index) { ReaderListPickAction(onPick, index) },
                        )
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets the title fill the width left beside the icon, and long
                    // titles stop at two lines with an ellipsis.
                    Text(
                        text = title,
                        color = palette.text,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // With a null onRemove no icon is drawn, so rows can only be picked.
                    if (onRemove != null) ReaderIcon(
                        Glyph.CLOSE,
                        "Remove",
                        palette,
                        onClick = remember(onRemove, index) { ReaderListRemoveAction(onRemove, index) },
                    )
                }
            }
            // A compiled composable lambda takes (Composer, Int), so it can run on the composer passed in here.
            @Suppress("UNCHECKED_CAST")
            val compiled = content as (Composer, Int) -> Unit
            compiled(composer, 0)
            // Closes the group opened above, so the content must run between the two calls.
            composer.endReplaceGroup()
        } else composer.skipToGroupEnd()
    }
}
