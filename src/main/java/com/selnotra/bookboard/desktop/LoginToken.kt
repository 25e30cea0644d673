/*
 * Starts a QR login; exceptions from start propagate to the caller.
 */
package com.selnotra.bookboard.desktop

internal class LoginToken(private val client: QrLogin) {
    suspend operator fun invoke(): String = client.start()
}
