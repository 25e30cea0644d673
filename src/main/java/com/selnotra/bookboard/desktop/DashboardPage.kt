/*
 * Lays out the Dashboard from the model's dash state. First comes a chip for each DashTab in
 * declaration order (Home, Study, Fun, Notes), with the chosen tab marked and each click passed to
 * selectDash. Below the chips comes one of four views: loading, error, empty shelf, or the rows.
 * The model owns the loading flag, the error and the rows; this code only picks which one to show.
 * Both tab clicks and Try again go through selectDash.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Dashboard: a tab for each shelf category and the tab's rows of books. */
@Composable
internal fun DashboardPage(model: AppModel, palette: Palette) {
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashTab.entries.forEach { tab ->
                FilterChip(
                    selected = model.dashTab == tab,
                    onClick = { model.selectDash(tab) },
                    // HOME reads "Home".
                    label = { Text(tab.name.lowercase().replaceFirstChar { it.uppercase() }) },
                )
            }
        }
        val error = model.dashError
        val rows = model.dashRows
        // The cases are tested in order. While loading, no error or rows show. An error hides any
        // rows. The empty note appears only when there is neither loading nor an error.
        when {
            model.dashLoading -> {
                EmptyNote("Loading…", palette)
                Progress(-1f, palette, Modifier.padding(top = 8.dp).width(240.dp))
            }
            error != null -> {
                EmptyNote(error, palette)
                // A tab without rows loads again when it is chosen again.
                OutlinedButton(onClick = { model.selectDash(model.dashTab) }, modifier = Modifier.padding(top = 12.dp)) {
                    Text("Try again")
                }
            }
            rows.isEmpty() -> EmptyNote("Nothing on this shelf yet.", palette)
            else -> {
                // Remembering keeps one content object across recompositions until rows, palette
                // or model change, so the list keeps the same item content while the rows stay the
                // same.
                val row = remember(rows, palette, model) { DashboardRowContent(rows, palette, model) }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // The list asks for rows.size items and passes each index, from 0 to rows.size
                    // - 1, to that content.
                    @Suppress("UNCHECKED_CAST")
                    items(rows.size, itemContent = row as @Composable LazyItemScope.(Int) -> Unit)
                }
            }
        }
    }
}
