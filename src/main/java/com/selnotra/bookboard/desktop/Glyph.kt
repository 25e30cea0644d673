/*
 * Defines the small labelled buttons used across the window. Each Glyph carries one colour, and
 * ReaderIcon draws a rounded row holding a dot in that colour and a label, calling onClick when
 * pressed. Callers pass active to mark the current choice, as the top bar does for the page on
 * show. When active, the row fills with the palette's accent and the ring and label switch to
 * onAccent. Otherwise the row uses the card colour, with the ring and label in the text colour.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Placeholder art for the app's icons: each is one solid dot in its own colour, shown beside its word. */
enum class Glyph(val colour: Color) {
    /**
     * Each entry fixes the colour of its dot; ReaderIcon reads it directly, so changing a value
     * here changes that icon everywhere it is used.
     */
    CLOSE(Color(0xFFD93B3B)), BACK(Color(0xFF8C939D)), PREVIOUS(Color(0xFFF28C28)), NEXT(Color(0xFF2FA84F)),
    CHAPTERS(Color(0xFF8E5CD9)), BOOKMARK(Color(0xFFF2C12E)), SEARCH(Color(0xFF29B6D9)), TUNE(Color(0xFFE056A0)),
    PLAY(Color(0xFF8BC34A)), PAUSE(Color(0xFF9C6B3E)), HOME(Color(0xFF3D6FE0)), LIBRARY(Color(0xFF1E9E8E)),
    ACCOUNT(Color(0xFFB03FC0)), NIGHT(Color(0xFF3F3D8F)),
}

/** A small button: the glyph's dot, ringed in the word's colour so it shows on any page, and its word. */
@Composable
fun ReaderIcon(glyph: Glyph, label: String, palette: Palette, onClick: () -> Unit, active: Boolean = false) {
    // Clipping comes before the background and the click, so both stay inside the rounded shape.
    // Padding comes after clickable, so the padded area also takes clicks.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) palette.accent else palette.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is drawn over the fill in the same circle, and its colour follows the row's
        // fill so the dot stays outlined against either background.
        Box(Modifier.size(10.dp).clip(CircleShape).background(glyph.colour).border(1.5.dp, if (active) palette.onAccent else palette.text, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(label, color = if (active) palette.onAccent else palette.text, fontSize = 13.sp)
    }
}
