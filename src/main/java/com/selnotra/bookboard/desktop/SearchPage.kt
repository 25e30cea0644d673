/*
 * SearchPage draws a search field bound to model.query and, below it, either a hint while the
 * query is blank or one lazy grid holding the library's matches followed by a section for each
 * online source. Typing goes to model.onQuery, and the grid reads model.localHits and
 * model.remote, so results appear as the model fills them. Section titles, status notes and the
 * More button span the full grid width, while book cells share the adaptive columns. Each change
 * of model.searchPulse moves focus back into the field, and More calls model.loadMore for its own
 * source.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Search: the query field, the library's matches, then one section for each online source with
 * its hits and More while the source has more.
 */
@Composable
internal fun SearchPage(model: AppModel, palette: Palette) {
    // Remembered so the same requester stays attached to the field across recompositions;
    // LaunchedEffect runs after composition, by which time the field carries it through the
    // focusRequester modifier.
    val focus = remember { FocusRequester() }
    // Every bump of the pulse asks for the field again, even when the page was already open.
    LaunchedEffect(model.searchPulse) { focus.requestFocus() }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        OutlinedTextField(
            value = model.query,
            onValueChange = model::onQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            singleLine = true,
            label = { Text("Search") },
            placeholder = { Text("A title or an author") },
        )
        // isBlank rather than isEmpty, so a query of spaces still shows the hint instead of an
        // empty grid.
        if (model.query.isBlank()) {
            EmptyNote(
                "Type a title or an author to search your library, the BookBoard catalog, " +
                    "Project Gutenberg and the Internet Archive.",
                palette,
            )
        } else {
            val local = model.localHits
            // The cell is rebuilt only when the hit list, palette or model instance changes, so
            // recompositions with the same list reuse one cell lambda.
            val localCell = remember(local, palette, model) { ShelfLocalItem(local, palette, model, searching = true) }
            // Adaptive columns fit as many 168 dp cells as the width allows with 14 dp gaps, for
            // example 700 dp gives (700 + 14) / (168 + 14) = 3 columns.
            LazyVerticalGrid(
                GridCells.Adaptive(168.dp),
                Modifier.fillMaxSize().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The library title is drawn even with no matches, so the "No match" note has a
                // heading above it.
                wide {
                    Column {
                        SectionTitle("In your library", palette)
                        if (local.isEmpty()) Note("No match in your library.", palette)
                    }
                }
                // The cast is unchecked, so the suppression keeps the build quiet; each key
                // carries the book's path behind a "local:" prefix, so a cell follows its book
                // when the list reorders.
                @Suppress("UNCHECKED_CAST")
                items(
                    local.size,
                    key = ShelfItemKey({ "local:" + (it as LocalBook).path }, local) as (Int) -> Any,
                    contentType = ShelfContentType(ShelfNullContentType, local),
                ) { index -> localCell(this, index) }
                // Sections come in the enum's declared order, and a source with no entry in
                // model.remote is left out entirely, title included.
                RemoteSource.entries.forEach { source ->
                    val section = model.remote[source] ?: return@forEach
                    wide {
                        Column(Modifier.padding(top = 12.dp)) {
                            SectionTitle(sourceName(source), palette)
                            val error = section.error
                            when {
                                // The first matching branch wins: while a source loads with no
                                // hits the spinner shows, but once hits exist a loading More shows
                                // nothing here because the button says "Loading…" instead.
                                section.loading && section.hits.isEmpty() -> {
                                    Note("Searching…", palette)
                                    Progress(-1f, palette, Modifier.padding(top = 4.dp))
                                }
                                error != null -> Note(error, palette)
                                section.hits.isEmpty() -> Note("No results.", palette)
                            }
                        }
                    }
                    // Hits are not keyed: a source may list one book on two pages.
                    val remoteCell = ShelfRemoteItem(section.hits, palette, model)
                    items(section.hits.size) { index -> remoteCell(this, index) }
                    // More needs both hasMore and at least one hit, and it is disabled while
                    // loading, so one source never has two page loads started from this button.
                    if (section.hasMore && section.hits.isNotEmpty()) wide {
                        // The box lets the button keep its own width inside the full-width cell.
                        Box {
                            OutlinedButton(
                                onClick = { model.loadMore(source) },
                                enabled = !section.loading,
                                modifier = Modifier.width(160.dp),
                            ) { Text(if (section.loading) "Loading…" else "More") }
                        }
                    }
                }
            }
        }
    }
}

/** An item across the whole width of the grid, such as a section's title. */
private fun LazyGridScope.wide(content: @Composable LazyGridItemScope.() -> Unit) {
    // maxLineSpan is the column count of the current line, so the item fills the row however many
    // columns fit.
    item(span = { GridItemSpan(maxLineSpan) }, content = content)
}

/** A quiet line under a section's title. */
@Composable
private fun Note(text: String, palette: Palette) {
    Text(text, modifier = Modifier.padding(top = 4.dp), color = palette.secondary, fontSize = 14.sp)
}

/** The name a source goes by on the page. */
private fun sourceName(source: RemoteSource): String = when (source) {
    // The when has no else, so a new RemoteSource entry fails to compile here until it is given a
    // name.
    RemoteSource.BOOKBOARD -> "BookBoard catalog"
    RemoteSource.GUTENBERG -> "Project Gutenberg"
    RemoteSource.ARCHIVE -> "Internet Archive"
}
