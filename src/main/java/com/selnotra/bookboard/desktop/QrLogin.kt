/*
 * Runs a QR-code sign-in against authorhub.example and keeps the resulting session on disk under
 * root. start fetches the login page and pulls a token from it, poll reports that token's status,
 * and finish completes the sign-in, reads the account from the dashboard and saves the host's
 * cookies and the account as JSON. stillSignedIn reloads those cookies and checks the dashboard
 * again, while readAccount drops records older than seven days by calling clear. Every request
 * goes through get, which refuses any address that allowed rejects.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

class QrLogin(private val root: File) {
  /**
   * A null store gives the default in-memory store. ACCEPT_ORIGINAL_SERVER keeps only cookies
   * matching the responding host. The same store serves every request, so finish can save whatever
   * the sign-in set.
   */
  private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
  /**
   * Redirects are not followed automatically. This lets finish read the location itself and send
   * it through get, where an off-site target is refused.
   */
  private val http = HttpClient.newBuilder()
    .followRedirects(HttpClient.Redirect.NEVER)
    .cookieHandler(cookies)
    .connectTimeout(Duration.ofSeconds(15))
    .build()

  fun start(): String {
    val page = get("https://authorhub.example/authors/login.php")
    if (page.code !in 200 until 300) error("Sign-in could not start.")
    return qrToken(page.body) ?: error("Sign-in code was not available.")
  }

  fun poll(token: String): String {
    // The token must pass qrToken again before it reaches the query string, and otherwise
    // "invalid" is returned without any request.
    val safe = qrToken(token) ?: return "invalid"
    val page = get("https://authorhub.example/authors/check_qr_login.php?token=$safe")
    if (page.code !in 200 until 300) return "error"
    // An unparsable body, or a missing or blank status, becomes "error", so callers always get a
    // non-blank result.
    return runCatching { JSONObject(page.body).optString("status", "") }.getOrDefault("").ifBlank { "error" }
  }

  fun finish(token: String): Account? {
    val safe = qrToken(token) ?: return null
    var page = get("https://authorhub.example/authors/complete_qr_login.php?token=$safe")
    if (page.body.contains("Invalid Login")) return null
    // At most one redirect is followed, and get has already resolved the location against the
    // request address.
    page.location?.takeIf { page.code in 300..399 }?.let { page = get(it) }
    if (page.code !in 200 until 300 || page.body.contains("Invalid Login")) return null
    val panel = get("https://authorhub.example/authors/dashboard.php")
    // If the dashboard does not answer with 2xx, the completion page's body is parsed instead.
    val source = if (panel.code in 200 until 300) panel.body else page.body
    val account = accountFromPanel(source).copy(signedInAt = System.currentTimeMillis())
    if (account.name.isBlank()) return null
    val saved = JSONArray()
    // Only cookies whose domain ends with the service host are stored, each marked secure.
    for (cookie in cookies.cookieStore.cookies) {
      val domain = cookie.domain ?: continue
      if (!domain.endsWith("authorhub.example")) continue
      saved.put(JSONObject()
        .put("name", cookie.name)
        .put("value", cookie.value)
        .put("domain", domain)
        .put("path", cookie.path ?: "/")
        .put("maxAge", cookie.maxAge)
        .put("secure", true))
    }
    val file = cookieFile()
    file.parentFile?.mkdirs()
    // Writing to a .tmp file and renaming avoids leaving a half-written session file. If the
    // rename fails, the text is copied over directly.
    val temporary = File(file.path + ".tmp")
    temporary.writeText(saved.toString())
    if (!temporary.renameTo(file)) {
      file.writeText(temporary.readText())
      temporary.delete()
    }
    // ownerOnly swallows failures, so file systems without POSIX permissions keep their defaults.
    ownerOnly(file)
    writeAccount(account)
    return account
  }

  fun stillSignedIn(): Account? {
    val cached = readAccount() ?: return null
    val startedAt = cached.signedInAt
    // Files over 8,000 bytes are ignored. Unparsable JSON gives null, so the loop runs zero times.
    cookieFile().takeIf { it.isFile && it.length() <= 8_000 }?.also { file ->
      val saved = runCatching { JSONArray(file.readText()) }.getOrNull()
      for (index in 0 until (saved?.length() ?: 0)) {
        val item = saved?.optJSONObject(index) ?: continue
        val name = item.optString("name", "")
        val value = item.optString("value", "")
        val domain = item.optString("domain", "")
        if (name.isNotBlank() && value.isNotBlank() && domain.endsWith("authorhub.example")) {
          cookies.cookieStore.add(URI.create("https://authorhub.example"), HttpCookie(name, value).apply {
            this.domain = domain
            path = item.optString("path", "").ifBlank { "/" }
            secure = true
            // A missing maxAge falls back to 3600 seconds.
            maxAge = item.optLong("maxAge", 3600)
          })
        }
      }
    }
    if (cookies.cookieStore.cookies.isEmpty()) {
      return null
    }
    val panel = get("https://authorhub.example/authors/dashboard.php")
    if (panel.code !in 200 until 300) return null
    // The original signedInAt is kept, so the seven-day limit counts from the first sign-in rather
    // than from each check.
    val account = accountFromPanel(panel.body).copy(signedInAt = startedAt)
    if (account.name.isBlank()) return null
    writeAccount(account)
    return account
  }

  fun clear() {
    cookies.cookieStore.removeAll()
    cookieFile().delete()
    accountFile().delete()
  }

  private fun get(url: String): Page {
    val uri = URI.create(url)
    if (!allowed(uri)) error("Blocked address.")
    val request = HttpRequest.newBuilder(uri)
      .timeout(Duration.ofSeconds(20))
      .header("User-Agent", "AuthorHub/1.0 (Desktop; +https://authorhub-info.example)")
      .GET()
      .build()
    val response = http.send(request, HttpResponse.BodyHandlers.ofString())
    // The body is capped at 200,000 characters. A relative location such as
    // "/authors/dashboard.php" becomes an absolute https address here.
    return Page(response.statusCode(), response.body().take(200_000), response.headers().firstValue("location").orElse(null)?.let { uri.resolve(it).toString() })
  }

  private fun writeAccount(account: Account) {
    val file = accountFile()
    file.parentFile?.mkdirs()
    file.writeText(JSONObject()
      .put("name", account.name)
      .put("email", account.email)
      .put("mobile", account.mobile)
      .put("status", account.status)
      .put("signedInAt", account.signedInAt)
      .toString())
    ownerOnly(file)
  }

  fun readAccount(): Account? {
    val file = accountFile()
    if (!file.isFile) return null
    val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
    val name = json.optString("name", "")
    if (name.isBlank()) return null
    // The stored time is preferred, then the file's modification time, then the current time.
    val savedAt = json.optLong("signedInAt", 0).takeIf { it > 0 }
      ?: file.lastModified().takeIf { it > 0 }
      ?: System.currentTimeMillis()
    // 7*24*60*60*1000 is 604,800,000 ms, which fits in an Int. A record saved eight days ago
    // clears the cookie and account files.
    if (System.currentTimeMillis() - savedAt >= 7 * 24 * 60 * 60 * 1000) {
      clear()
      return null
    }
    return Account(name, json.optString("email", ""), json.optString("mobile", ""), json.optString("status", ""), savedAt).also {
      // Records without a positive signedInAt are rewritten with the derived time, so later reads
      // see a fixed value.
      if (json.optLong("signedInAt", 0) <= 0) writeAccount(it)
    }
  }

  private fun cookieFile() = File(root, "session")
  private fun accountFile() = File(root, "account.json")
  private fun ownerOnly(file: File) = runCatching {
    Files.setPosixFilePermissions(file.toPath(), setOf(
      PosixFilePermission.OWNER_READ,
      PosixFilePermission.OWNER_WRITE
    ))
  }

  private companion object {
    // Only the sign-in pages may be requested, and any token in the query must be well formed.
    fun allowed(uri: URI): Boolean {
      // Scheme and host are compared ignoring case, and a null scheme or host fails.
      if (!uri.scheme.equals("https", true) || !uri.host.equals("authorhub.example", true)) return false
      val path = uri.path ?: return false
      if (path !in setOf("/authors/login.php", "/authors/check_qr_login.php", "/authors/complete_qr_login.php", "/authors/dashboard.php")) return false
      // For "token=abc&x=1", "abc" must come back unchanged from qrToken. A query without "token="
      // yields an empty value, which passes.
      return uri.query?.substringAfter("token=", "")?.substringBefore("&").orEmpty().let { it.isEmpty() || qrToken(it) == it }
    }
  }
}
