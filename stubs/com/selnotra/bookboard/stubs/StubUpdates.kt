// Stand-in for the update site, https://updates.example. /desktop/version.json says 1.0.0, this build,
// so the app's update gate opens. Setting -Dstub.publish=<version> (read on every request) publishes a
// newer release instead: the manifest then names, for linux, mac and windows alike,
// /desktop/bookboard-<version>.zip, a zip built here holding a `bookboard` launcher, with its real
// sha256. The launcher is a shell script that only records that it ran, in launched.log beside itself.
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

internal object StubUpdates {
    private val zips = ConcurrentHashMap<String, ByteArray>()

    fun handle(exchange: HttpExchange) {
        val published = System.getProperty("stub.publish").orEmpty().trim()
        val path = exchange.requestURI.path
        when {
            path == "/desktop/version.json" -> exchange.reply(200, "application/json", manifest(published).toString())
            published.isNotEmpty() && path == "/desktop/bookboard-$published.zip" -> exchange.reply(200, "application/zip", zip(published))
            else -> exchange.reply(404, "text/plain", "Not found")
        }
    }

    private fun manifest(version: String): JSONObject {
        if (version.isEmpty()) return JSONObject().put("version", "1.0.0")
        val digest = MessageDigest.getInstance("SHA-256").digest(zip(version)).joinToString("") { "%02x".format(it) }
        val download = JSONObject().put("url", "https://updates.example/desktop/bookboard-$version.zip").put("sha256", digest)
        return JSONObject().put("version", version).put("notes", "Stand-in release $version.")
            .put("linux", download).put("mac", download).put("windows", download)
    }

    private fun zip(version: String): ByteArray = zips.getOrPut(version) {
        val launcher = """#!/bin/sh
# Stand-in launcher of BookBoard $version: it only records that it ran.
echo "BookBoard $version started ${'$'}(date)" >> "${'$'}(dirname "${'$'}0")/launched.log"
"""
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("bookboard-$version/bookboard"))
            zip.write(launcher.toByteArray())
        }
        bytes.toByteArray()
    }
}
