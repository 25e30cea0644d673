/*
 * Maps key presses to audio actions on the model. Left and right arrows call skipAudio with -15
 * and 15, and Space calls toggleAudio.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class AudioPlayerKeyHandler(private val model: AppModel) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so only the key-down half of a press triggers an action.
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Returning true consumes the event, while any other key returns false so other handlers
        // can still receive it.
        return when (event.key) {
            Key.DirectionLeft -> {
                model.skipAudio(-15)
                true
            }
            Key.DirectionRight -> {
                model.skipAudio(15)
                true
            }
            Key.Spacebar -> {
                model.toggleAudio()
                true
            }
            else -> false
        }
    }
}
