/*
 * Maps a page theme and the night switch to a Palette of six colours for the reader screens; night
 * is tested first, so it overrides every theme.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.Color

/** The reader's page colours. */
enum class PageTheme { PAPER, SEPIA, SAGE, SLATE }

/** The colours of [theme]; night mode overrides every theme with a dark page. */
fun palette(theme: PageTheme, night: Boolean): Palette = when {
    // Because this branch comes first, night mode gives the same dark page whichever theme is
    // chosen.
    night -> Palette(Color(0xFF141414), Color(0xFF232323), Color(0xFFE8E4DC), Color(0xFFA39E94), Color(0xFFE0A458), Color(0xFF1C1916))
    theme == PageTheme.PAPER -> Palette(Color(0xFFF5F2ED), Color(0xFFFFFFFF), Color(0xFF1C1916), Color(0xFF6B655C), Color(0xFF2F6FB0), Color(0xFFFFFFFF))
    theme == PageTheme.SEPIA -> Palette(Color(0xFFF1E4CC), Color(0xFFF8EEDC), Color(0xFF3B2F22), Color(0xFF7A6750), Color(0xFF9A5B1E), Color(0xFFFFFFFF))
    // SLATE has no branch of its own and falls to the else below, as would any theme added later.
    theme == PageTheme.SAGE -> Palette(Color(0xFFE3ECE1), Color(0xFFF1F6EF), Color(0xFF1F2B1F), Color(0xFF5B6B5A), Color(0xFF3C7A4A), Color(0xFFFFFFFF))
    else -> Palette(Color(0xFF2B3138), Color(0xFF353C45), Color(0xFFE6EAEE), Color(0xFF9AA4AE), Color(0xFF7FB3E6), Color(0xFF12171C))
}
