// Stand-in for the five servers the app talks to: its catalog (catalog-api.example), Project Gutenberg
// (www.gutenberg.org), the Internet Archive (archive.org), its sign-in site (authorhub.example) and its
// update site (updates.example). One HTTPS server on this machine's port 443 answers for all of them by
// the Host header. The app reaches it through JVM settings only: -Djdk.net.hosts.file=stubs/hosts maps
// the five names here, and -Djavax.net.ssl.trustStore names a trust store that holds nothing but this
// server's certificate. Key and certificate are made with the JDK's keytool on first start, next to that
// trust store (target/stub/ when no trust store is set); nothing with a private key is committed.
//
// Settings, read on every request: -Dstub.down=archive.org (comma-separated host names) makes those hosts
// answer 503, as a source that is down; -Dstub.publish=1.1.0 publishes an update (see StubUpdates).
// Started on its own by `main`, which keeps running; tests call ensureStarted() before anything else.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServer {
    /** The folder with books.json, audio.mp3 and hosts; the project's stubs/ by default. */
    internal val dir: File = File(System.getProperty("stub.dir", "stubs"))

    /** The books of the three catalogs (stubs/books.json). */
    internal val data: JSONObject by lazy { JSONObject(File(dir, "books.json").readText()) }

    /** Requests and sign-in codes are printed when started by [main]. */
    internal var verbose = false

    private var server: HttpsServer? = null

    /** Starts the server once per JVM. The trust store exists before this returns. */
    @JvmStatic
    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub/trust.p12").absoluteFile
        val keys = File(trust.parentFile, "server.p12")
        if (!keys.isFile || !trust.isFile) makeKeys(keys, trust)
        // Without a trust store setting, this JVM's own clients trust the stand-in too.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, PASSWORD.toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> route(exchange) }
            executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
            start()
        }
    }

    /** Runs the stand-in until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        verbose = true
        ensureStarted()
        println("Stand-in servers listening on port 443 for $HOSTS")
        println("Trust store: ${System.getProperty("javax.net.ssl.trustStore")} (password $PASSWORD)")
        Thread.currentThread().join()
    }

    private const val PASSWORD = "changeit"
    private val HOSTS = listOf("catalog-api.example", "www.gutenberg.org", "archive.org", "authorhub.example", "updates.example")

    /**
     * A self-signed certificate for the five names, and a trust store holding only that certificate;
     * the certificate is also kept as stub.pem for other clients (curl --cacert).
     */
    private fun makeKeys(keys: File, trust: File) {
        keys.parentFile.mkdirs()
        keys.delete(); trust.delete()
        val certificate = File(keys.parentFile, "stub.pem")
        val san = HOSTS.joinToString(",") { "dns:$it" }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=BookBoard stand-in", "-ext", "SAN=$san", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.path, "-storepass", PASSWORD, "-file", certificate.path)
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.path, "-storetype", "PKCS12",
            "-keystore", trust.path, "-storepass", PASSWORD)
    }

    private fun keytool(vararg args: String) {
        val tool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(listOf(tool) + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }

    private fun route(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            if (verbose) println("${exchange.requestMethod} https://$host${exchange.requestURI}")
            val down = System.getProperty("stub.down").orEmpty().split(',').map { it.trim().lowercase() }
            when {
                host in down -> exchange.reply(503, "text/plain", "Service unavailable")
                host == "catalog-api.example" -> StubBookBoard.handle(exchange)
                host == "www.gutenberg.org" -> StubGutenberg.handle(exchange)
                host == "archive.org" -> StubArchive.handle(exchange)
                host == "authorhub.example" -> StubAuthorHub.handle(exchange)
                host == "updates.example" -> StubUpdates.handle(exchange)
                else -> exchange.reply(404, "text/plain", "Unknown host")
            }
        } catch (e: IOException) {
            // The client went away, for instance after refusing a file that is too large.
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { exchange.reply(500, "text/plain", "Stand-in failed: ${e.message}") }
        } finally {
            exchange.close()
        }
    }
}

/** Sends the whole answer. */
internal fun HttpExchange.reply(status: Int, type: String, body: ByteArray, vararg headers: Pair<String, String>) {
    responseHeaders.set("Content-Type", type)
    for ((name, value) in headers) responseHeaders.add(name, value)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.reply(status: Int, type: String, body: String, vararg headers: Pair<String, String>) =
    reply(status, type, body.toByteArray(), *headers)

/** The query's parameters, decoded; the first value of a repeated name wins. */
internal fun HttpExchange.params(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { pair ->
        fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)
        decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
    }.reversed().toMap()

/** Lower-case words of [text]: "The Sea-Wolf" gives the, sea, wolf. */
internal fun words(text: String): List<String> =
    text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/** Whether every word of [query] is a word of [fields], as the catalogs search. */
internal fun matches(query: String, vararg fields: String): Boolean {
    val wanted = words(query)
    val have = fields.flatMap(::words).toSet()
    return wanted.isNotEmpty() && have.containsAll(wanted)
}

/** Escapes text for XML and HTML. */
internal fun xml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
