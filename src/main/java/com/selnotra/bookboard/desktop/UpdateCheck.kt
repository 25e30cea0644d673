/*
 * Result of an update check: current, unreachable, or a required release.
 */
package com.selnotra.bookboard.desktop

sealed class UpdateCheck {
    data object Current : UpdateCheck()
    data object Unreachable : UpdateCheck()
    data class Required(val release: RemoteRelease) : UpdateCheck()
}
