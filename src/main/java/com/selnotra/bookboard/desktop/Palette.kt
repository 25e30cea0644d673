package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.Color

// The colours of one reader theme.
data class Palette(
    val bg: Color,
    val card: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
    val onAccent: Color,
)
