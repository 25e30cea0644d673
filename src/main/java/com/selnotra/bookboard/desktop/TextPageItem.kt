/*
 * Renders one entry of a lazily scrolled page, chosen by index from the block list. Text blocks
 * get highlighted, justified type sized from the model, and picture blocks are decoded once and
 * drawn full width. Build the class with the blocks and display settings, then call its invoke
 * extension from a LazyItemScope for each index.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.Image as SkiaImage

/**
 * One item in a rendered text page: a paragraph of text, highlighted
 * against the session's search query, or an illustration decoded from
 * the book's own bytes and scaled to fill the width.
 */
internal class TextPageItem(
    private val items: List<Block>,
    private val session: ReaderSession,
    private val palette: Palette,
    private val model: AppModel,
    private val leading: Int,
    private val family: GenericFontFamily,
) {
    /**
     * The LazyItemScope receiver is what makes fillParentMaxWidth available, and index must lie
     * within items or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Line height adds leading to the font size, so fontSize 16 with leading 6 gives 22.sp
        // lines and a 10.dp gap below each paragraph.
        when (val item = items[index]) {
            is Block.Text -> Text(
                text = highlight(item.text, session.query, palette),
                modifier = Modifier
                    .fillParentMaxWidth()
                    .padding(start = 24.dp, end = 28.dp, bottom = (leading + 4).dp),
                color = palette.text,
                fontSize = model.fontSize.sp,
                fontFamily = family,
                textAlign = TextAlign.Justify,
                lineHeight = (model.fontSize + leading).sp,
            )
            is Block.Picture -> {
                // Undecodable images are skipped rather than failing the page
                val picture = remember(item) {
                    // Keying remember on the block means decoding runs again only when the block
                    // changes, not on every recomposition.
                    runCatching {
                        SkiaImage.makeFromEncoded(item.bytes).toComposeImageBitmap()
                    }.getOrNull()
                }
                // A null picture draws nothing, so that index leaves no gap.
                picture?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Illustration",
                        modifier = Modifier
                            .fillParentMaxWidth()
                            .padding(start = 24.dp, end = 28.dp, bottom = 14.dp),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            }
        }
    }
}
