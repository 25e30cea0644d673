package com.selnotra.bookboard.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder art for the app's icons: each is one solid dot shown beside its word. */
enum class Glyph { CLOSE, BACK, PREVIOUS, NEXT, CHAPTERS, BOOKMARK, SEARCH, TUNE, PLAY, PAUSE, HOME, LIBRARY, ACCOUNT, NIGHT }

/** A small button: the glyph's dot in the accent colour and its word. */
@Composable
fun ReaderIcon(glyph: Glyph, label: String, palette: Palette, onClick: () -> Unit, active: Boolean = false) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) palette.accent else palette.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (active) palette.onAccent else palette.accent))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (active) palette.onAccent else palette.text, fontSize = 13.sp)
    }
}
