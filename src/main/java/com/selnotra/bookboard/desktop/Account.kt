/*
 * Pulls a signed-in account's details and a login QR token out of panel HTML, and renders text as
 * a QR image with ZXing. accountFromPanel tries labelled fields first, falls back to other markup,
 * and returns a blank account for login pages.
 */
package com.selnotra.bookboard.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

data class Account(
    val name: String,
    val email: String,
    val mobile: String = "",
    val status: String = "",
    val signedInAt: Long = 0
)

/**
 * Matches the prefix followed by 32 to 128 lowercase hex characters; qrToken returns the first
 * match or null.
 */
private val tokenPattern = Regex("""BBQR_[a-f0-9]{32,128}""")

fun qrToken(html: String): String? = tokenPattern.find(html)?.value

fun accountFromPanel(html: String): Account {
    // Login-page markers mean there is no session, so the name and email both stay empty.
    if (html.contains("Login With App") || html.contains("Invalid Login")) return Account("", "")
    val name = field(html, "Name").ifBlank {
        Regex("""(?is)<span class="text-white[^"]*">\s*([^<]{2,80})\s*</span>""")
            .find(html)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.any(Char::isLetter) }
            .orEmpty()
    }
    // Obfuscated e-mail: hex bytes, the first byte is the XOR key for the rest
    val protectedEmail = Regex("""data-cfemail="([0-9a-fA-F]+)"""").find(html)
        ?.groupValues?.get(1)
        ?.takeIf { it.length >= 4 && it.length % 2 == 0 }
        ?.chunked(2)
        ?.map { Integer.parseInt(it, 16) }
        ?.let { bytes -> bytes.drop(1).map { (it xor bytes.first()).toChar() }.joinToString("") }
        ?.takeIf { it.contains('@') }
        .orEmpty()
    // The hex-decoded address wins; the labelled Email field is used only when it contains '@'.
    val email = protectedEmail.ifBlank { field(html, "Email").takeIf { '@' in it }.orEmpty() }
    return Account(name.ifBlank { "BookBoard account" }, email, field(html, "Mobile"), field(html, "Status"))
}

/**
 * Captures up to 80 characters after the bold label, skipping one optional link tag; non-breaking
 * spaces become plain spaces.
 */
private fun field(html: String, label: String): String =
    Regex("""(?is)<strong>\s*${label}:\s*</strong>\s*(?:<a\b[^>]*>)?\s*([^<]{1,80})""")
        .find(html)?.groupValues?.get(1)?.replace('\u00a0', ' ')?.trim().orEmpty()

fun qrImage(text: String): BufferedImage {
    // The image takes the matrix's own width and height rather than assuming 640.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 640)
    return BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).also { image ->
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0xFF1C1916.toInt() else 0xFFFFFFFF.toInt())
        }
    }
}
