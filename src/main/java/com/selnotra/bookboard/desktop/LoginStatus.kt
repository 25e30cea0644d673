/*
 * Polls QR login with a token; any thrown exception yields "error" instead.
 */
package com.selnotra.bookboard.desktop

internal class LoginStatus(
    private val client: QrLogin,
    private val token: String,
) {
    suspend operator fun invoke(): String =
        runCatching { client.poll(token) }.getOrElse { "error" }
}
