/*
 * Finishes QR login for a token, giving null if finish throws anything.
 */
package com.selnotra.bookboard.desktop

internal class SignedLogin(
    private val client: QrLogin,
    private val token: String,
) {
    suspend operator fun invoke(): Account? =
        runCatching { client.finish(token) }.getOrNull()
}
