/*
 * Shows the details of the book in model.detail, using the loading, error and info state the model
 * fills in, and draws nothing when no book is chosen. The cover comes through remoteCover and
 * falls back to a block in the source's colour. Back, Read sample and Read call the model's
 * closeDetail, readSample and readFullBook. Fact, which the account page also uses, prints one
 * label-and-value row.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A catalog book's details over the page it was opened from: cover, title, author, what the
 * catalog says of it, and Read sample, Read and Back.
 */
@Composable
internal fun DetailPage(model: AppModel, palette: Palette) {
    // With no book chosen the function returns before emitting anything, so the area stays empty.
    val book = model.detail ?: return
    val info = model.detailInfo
    // The scroll comes before the padding, so the padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        ReaderIcon(Glyph.BACK, "Back", palette, onClick = model::closeDetail)
        Row(Modifier.padding(top = 16.dp)) {
            Cover(remoteCover(book.coverUrl), book.title, sourceColour(book.source), Modifier.width(220.dp))
            Spacer(Modifier.width(28.dp))
            Column(Modifier.widthIn(max = 640.dp)) {
                Text(book.title, color = palette.text, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                Text(book.author.ifBlank { "Unknown author" }, color = palette.secondary, fontSize = 16.sp)
                val error = model.detailError
                // Loading wins over an error, and an error wins over info. If all three are empty,
                // nothing appears between the author and the buttons.
                when {
                    model.detailLoading -> {
                        Text("Loading details…", modifier = Modifier.padding(top = 16.dp), color = palette.secondary)
                        Progress(-1f, palette, Modifier.padding(top = 8.dp).width(240.dp))
                    }
                    error != null -> Text(error, modifier = Modifier.padding(top = 16.dp), color = palette.text)
                    info != null -> {
                        if (info.description.isNotBlank()) Text(
                            info.description,
                            modifier = Modifier.padding(top = 16.dp),
                            color = palette.text,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                        )
                        Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Fact("Pages", info.pages, palette)
                            Fact("Language", info.language, palette)
                            // A price above zero is shown with two decimals in the default locale,
                            // so 4.5 becomes 4.50. Zero or below reads Free.
                            Fact("Price", if (info.price > 0) "%.2f".format(info.price) else "Free", palette)
                        }
                    }
                }
                Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The sample button needs loaded info that has a sample, so it stays hidden
                    // while loading and after an error.
                    if (info?.sample != null) OutlinedButton(onClick = model::readSample) { Text("Read sample") }
                    // Read says why when the full book cannot be had.
                    Button(onClick = model::readFullBook, enabled = !model.detailLoading) { Text("Read") }
                }
            }
        }
    }
}

/** One labelled fact, about a book or an account; a blank one is left out. */
@Composable
internal fun Fact(label: String, value: String, palette: Palette) {
    // Returning early emits nothing, so a blank value takes no row and adds no spacing to the
    // column around it.
    if (value.isBlank()) return
    Row {
        Text("$label: ", color = palette.secondary, fontSize = 14.sp)
        Text(value, color = palette.text, fontSize = 14.sp)
    }
}
