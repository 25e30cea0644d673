package com.selnotra.bookboard.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Reader keyboard contract. Esc steps back one level (tune panel → reader
 * search → chapters panel → bookmarks panel) and only then leaves to the
 * library — so an open panel handles the key first. Arrow keys turn the page,
 * B bookmarks the current position, T cycles the page theme, F opens the
 * in-book search and Minus / Equals change the font size.
 */
internal class ReaderScreenKeyHandler(private val model: AppModel) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled. Key-up returns false, so each press acts once.
        if (event.type != KeyEventType.KeyDown) return false
        // Read once up front. While the search is open, every key but Esc returns false so typing
        // reaches the search field.
        val searching = model.readerSearch
        return when (event.key) {
            Key.Escape -> {
                when {
                    model.readerTune -> model.readerTune = false
                    model.readerSearch -> {
                        model.readerSearch = false
                        // Closing the search also clears the query, so pressing F again starts
                        // from an empty query.
                        model.setBookQuery("")
                    }
                    model.showChapters -> model.showChapters = false
                    model.showBookmarks -> model.showBookmarks = false
                    else -> model.showLibrary()
                }
                // Esc is always consumed, even when it leaves to the library.
                true
            }
            Key.DirectionLeft -> if (searching) false else {
                model.turn(-1)
                true
            }
            Key.DirectionRight -> if (searching) false else {
                model.turn(1)
                true
            }
            Key.B -> if (searching) false else {
                model.toggleBookmark()
                true
            }
            Key.T -> if (searching) false else {
                model.cyclePageTheme()
                true
            }
            Key.F -> if (searching) false else {
                model.readerSearch = true
                // Esc closes the tune panel before the search, so F closes the tune panel to keep
                // the two from being open together.
                model.readerTune = false
                true
            }
            Key.Minus -> if (searching) false else {
                model.setFont(-1)
                true
            }
            Key.Equals -> if (searching) false else {
                model.setFont(1)
                true
            }
            else -> false
        }
    }
}
