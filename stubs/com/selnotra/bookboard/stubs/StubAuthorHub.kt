// Stand-in for the sign-in site, https://authorhub.example, and for the phone app that approves a code.
// The sign-in is not rebuilt, only its plain shape: /authors/login.php shows a fresh BBQR_ code;
// /authors/check_qr_login.php?token= answers {"status":"pending"} until the phone approves it, then
// "approved"; /authors/complete_qr_login.php?token= sets a session cookie and redirects to
// /authors/dashboard.php, which shows the account for a known session and the logged-out page otherwise.
// The phone's part is one request outside the app's paths: /stub/approve?token=<code> (without a token,
// the newest waiting code). /stub/forget drops every session, as when the site signs everyone out.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal object StubAuthorHub {
    private val random = SecureRandom()
    /** Codes in the order they were made, and whether each is pending, approved or used. */
    private val codes = Collections.synchronizedMap(LinkedHashMap<String, String>())
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private const val COOKIE = "AUTHORHUB_SESSION"

    fun handle(exchange: HttpExchange) {
        val token = exchange.params()["token"].orEmpty()
        when (exchange.requestURI.path) {
            "/authors/login.php" -> {
                val code = "BBQR_" + hex(16)
                codes[code] = "pending"
                if (StubServer.verbose) println("Sign-in code $code: approve it with https://authorhub.example/stub/approve")
                exchange.html(200, "Sign in", """<h1>Login With App</h1>
<p>Scan this code with the BookBoard app on your phone.</p>
<div id="qr-login" data-token="$code"></div>""")
            }
            "/authors/check_qr_login.php" ->
                exchange.reply(200, "application/json", """{"status":"${codes[token] ?: "invalid"}"}""")
            "/authors/complete_qr_login.php" -> {
                // A code signs in once, and only after the phone approved it.
                if (!codes.replace(token, "approved", "used")) return exchange.html(200, "Sign in", "<p>Invalid Login</p>")
                val session = hex(24)
                sessions += session
                val expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(7))
                exchange.reply(302, "text/html", "",
                    "Set-Cookie" to "$COOKIE=$session; expires=$expires; Max-Age=604800; path=/; secure; HttpOnly",
                    "Location" to "/authors/dashboard.php")
            }
            "/authors/dashboard.php" -> {
                // Both cookie forms are read: "NAME=value" and the RFC 2965 form the JDK sends for a
                // cookie it rebuilt, `$Version="1", NAME="value";$Path="/"`.
                val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';', ',') }
                    .map { it.trim() }.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')?.trim('"')
                if (cookie != null && cookie in sessions) {
                    exchange.html(200, "Dashboard", """<h1>Author dashboard</h1>
<p><strong>Name:</strong> Mira Lane</p>
<p><strong>Email:</strong> <a href="mailto:mira.lane@authorhub.example">mira.lane@authorhub.example</a></p>
<p><strong>Mobile:</strong> 555-0142</p>
<p><strong>Status:</strong> Active</p>""")
                } else {
                    exchange.html(200, "Sign in", """<h1>Login With App</h1><p>Your session has ended.</p>""")
                }
            }
            "/stub/approve" -> {
                val code = token.ifEmpty { synchronized(codes) { codes.entries.lastOrNull { it.value == "pending" }?.key }.orEmpty() }
                if (codes.replace(code, "pending", "approved")) exchange.reply(200, "text/plain", "Approved $code\n")
                else exchange.reply(404, "text/plain", "No waiting code${if (token.isEmpty()) "" else " $token"}\n")
            }
            "/stub/forget" -> {
                sessions.clear()
                exchange.reply(200, "text/plain", "Every session ended\n")
            }
            else -> exchange.reply(404, "text/plain", "Not found")
        }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun HttpExchange.html(status: Int, title: String, body: String) =
        reply(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>$title</title></head><body>\n$body\n</body></html>\n")
}
