package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The library: the saved folder, Import, the format filter, and a grid of the books the filter
 * lets through. An empty library says how to add books.
 */
@Composable
internal fun LibraryPage(model: AppModel, window: ComposeWindow, palette: Palette) {
    val format = model.libraryFormat
    val hits = model.localHits
    val shown = remember(hits, format) { shelfOf(hits, format) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Library", color = palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    model.folderLabel?.let { "Folder: $it" } ?: "No folder chosen",
                    color = palette.secondary,
                    fontSize = 13.sp,
                )
            }
            if (model.scanning) Text("Scanning…", color = palette.secondary, fontSize = 13.sp)
            Spacer(Modifier.width(12.dp))
            // The chooser opens over the window, which is why the window is handed in.
            Button(onClick = { model.importBooks(window) }) { Text("Import") }
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = format == null, onClick = { model.selectLibrary(null) }, label = { Text("All") })
            BookFormat.entries.forEach { f ->
                FilterChip(selected = format == f, onClick = { model.selectLibrary(f) }, label = { Text(f.name) })
            }
        }
        if (model.scanning) Progress(-1f, palette, Modifier.padding(top = 8.dp))
        if (model.capped) Text(
            "The library holds its first 4,000 books; the rest are left out.",
            modifier = Modifier.padding(top = 8.dp),
            color = palette.accent,
            fontSize = 13.sp,
        )
        when {
            shown.isNotEmpty() -> {
                val cell = remember(shown, palette, model) { ShelfLocalItem(shown, palette, model, searching = false) }
                LazyVerticalGrid(
                    GridCells.Adaptive(168.dp),
                    Modifier.fillMaxSize().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // A book's path is its key, so a card keeps its place while others come and go.
                    // The cell is called, not handed over as the content: its compiled class has no
                    // erased four-argument invoke for the grid to call.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        shown.size,
                        key = ShelfGridItemKey({ (it as LocalBook).path }, shown) as (Int) -> Any,
                        contentType = ShelfGridContentType(ShelfNullContentType, shown),
                    ) { index -> cell(this, index) }
                }
            }
            model.scanning -> Unit
            model.books.isEmpty() -> EmptyNote(
                "Your library is empty. Choose Import to add EPUB, PDF, TXT or MP3 files or a folder of books; " +
                    "books you download from Search or the Dashboard appear here too.",
                palette,
            )
            format != null -> EmptyNote("No ${format.name} books here. Choose All to see the whole library.", palette)
            else -> EmptyNote("No book in the library matches “${model.query}”.", palette)
        }
    }
}

/** The books the format filter lets through; a null format lets every book through. */
internal fun shelfOf(hits: List<LocalBook>, format: BookFormat?): List<LocalBook> =
    if (format == null) hits else hits.filter { it.format == format }

/** A short line in place of an empty list. */
@Composable
internal fun EmptyNote(text: String, palette: Palette) {
    Text(
        text,
        modifier = Modifier.padding(top = 24.dp).widthIn(max = 560.dp),
        color = palette.secondary,
        fontSize = 15.sp,
    )
}
