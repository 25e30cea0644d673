/*
 * These tests run search, book details, the dashboard, downloads, QR sign-in and update checks
 * against the stub server started once for the class. System properties switch its behaviour, such
 * as taking a host down or publishing a newer release, and withSetting clears them afterwards.
 * Model state is read through onMain and polled with waitUntil, because each request completes on
 * another thread.
 */
package com.selnotra.bookboard.desktop

import com.selnotra.bookboard.stubs.StubServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Search, details, dashboard, downloads, sign-in and updates against the servers' stand-in. */
class NetworkTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = StubServer.ensureStarted()
    }

    /** One request to the stand-in, as a person or the phone would make it. */
    private fun stub(url: String): String =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString()).body()

    /** Runs [block] with the stand-in's setting [name] set to [value]. */
    private fun <T> withSetting(name: String, value: String, block: () -> T): T {
        System.setProperty(name, value)
        // System properties are global to the JVM, so finally clears the setting even when block
        // throws.
        try { return block() } finally { System.clearProperty(name) }
    }

    private fun searched(model: AppModel, text: String): Map<RemoteSource, Section> {
        onMain { model.onQuery(text) }
        // Waits until there is a section for every source and none of them is still loading.
        waitUntil(what = "search") { model.remote.size == 3 && model.remote.values.none { it.loading } }
        return onMain { model.remote }
    }

    private fun vaultFiles(model: AppModel) =
        Vault.directory(model.store.dir).listFiles().orEmpty().filter { it.name.endsWith(".bbk") }

    @Test
    fun `a search finds books in every source, and More adds their second page`() {
        val model = newModel()
        val first = searched(model, "sea")
        for (source in RemoteSource.entries) {
            // Every source must have hits and more to load on page 1 before More is pressed for
            // each in turn.
            assertTrue(first.getValue(source).hits.isNotEmpty() && first.getValue(source).hasMore, "$source page 1")
            onMain { model.loadMore(source) }
        }
        waitUntil(what = "page 2") { model.remote.values.all { it.page == 2 && !it.loading } }
        for (source in RemoteSource.entries) {
            val section = onMain { model.remote.getValue(source) }
            assertTrue(section.hits.size > first.getValue(source).hits.size, "$source page 2")
            // After page 2 no key appears twice in a section.
            assertEquals(section.hits.size, section.hits.map { it.key }.distinct().size)
            assertFalse(section.hasMore)
            // Every hit belongs to the section's own source and has "sea" in its title.
            assertTrue(section.hits.all { it.source == source && it.title.contains("sea", ignoreCase = true) })
        }
    }

    @Test
    fun `a source that fails keeps the others' results, and a failed More keeps its page`() {
        val model = newModel()
        val sections = withSetting("stub.down", "archive.org") { searched(model, "sea") }
        assertTrue(sections.getValue(RemoteSource.ARCHIVE).hits.isEmpty())
        // The error names the host and the HTTP status it answered with.
        assertEquals("archive.org answered with an error (HTTP 503).", sections.getValue(RemoteSource.ARCHIVE).error)
        assertTrue(sections.getValue(RemoteSource.BOOKBOARD).hits.isNotEmpty())
        val gutenberg = sections.getValue(RemoteSource.GUTENBERG)
        // Only Gutenberg's host goes down for More, so its error comes from the failed second
        // page.
        withSetting("stub.down", "www.gutenberg.org") {
            onMain { model.loadMore(RemoteSource.GUTENBERG) }
            waitUntil(what = "More") { model.remote.getValue(RemoteSource.GUTENBERG).error != null }
        }
        val after = onMain { model.remote.getValue(RemoteSource.GUTENBERG) }
        // The failed page leaves the hits, the page number and hasMore as they were.
        assertEquals(gutenberg.hits, after.hits)
        assertEquals(1, after.page)
        assertTrue(after.hasMore)
    }

    @Test
    fun `a catalog book opens its details`() {
        val model = newModel()
        // The answer's copy of the book replaces the one the list held.
        onMain { model.openDetail(RemoteBook(RemoteSource.BOOKBOARD, "101", "", "", "", null)) }
        waitUntil(what = "details") { model.detailInfo != null }
        val info = onMain { model.detailInfo!! }
        assertEquals("The Sea Gate", onMain { model.detail?.title })
        assertEquals(BookFormat.EPUB, info.book.download?.format)
        assertEquals(BookFormat.EPUB, info.sample?.format)
        // The price is compared as text, so 0 has to print as "0.0".
        assertEquals(listOf("184", "English", "0.0"), listOf(info.pages, info.language, "${info.price}"))
        assertTrue(info.description.startsWith("A lighthouse keeper's daughter"))
    }

    @Test
    fun `a paid book and a video are locked and say why`() {
        val model = newModel()
        for ((id, message, price) in listOf(Triple("105", "is paid on BookBoard", 49.0), Triple("106", "is a video", 0.0))) {
            // status is cleared first, so the check below sees the message for this book only.
            onMain { model.status = null; model.openDetail(RemoteBook(RemoteSource.BOOKBOARD, id, "", "", "", null)) }
            waitUntil(what = "details of $id") { model.detailInfo != null }
            val book = onMain { model.detailInfo!!.book }
            assertTrue(book.locked && book.download == null, id)
            assertEquals(price, onMain { model.detailInfo!!.price })
            onMain { model.readFullBook() }
            assertTrue(onMain { model.status }.orEmpty().contains(message), id)
            // No sign-in is asked for a book that cannot be downloaded.
            assertFalse(onMain { model.page } == DeskPage.LOGIN)
        }
    }

    @Test
    fun `a dashboard tab shows the catalog's rows, then its fixed shelves`() {
        val model = newModel()
        onMain { model.selectDash(DashTab.STUDY) }
        waitUntil(what = "dashboard") { model.dashTab == DashTab.STUDY && !model.dashLoading && model.dashRows.isNotEmpty() }
        val rows = onMain { model.dashRows }
        assertEquals(listOf("Top study picks", "Exam guides", "Science"), rows.map { it.title })
        assertTrue(rows.all { row -> row.books.isNotEmpty() && row.books.all { it.source == RemoteSource.BOOKBOARD } })
    }

    @Test
    fun `a public-domain book downloads into the vault and opens`() {
        val model = newModel()
        val book = Catalog.gutenberg("wolf", 1).hits.single()
        onMain { model.openDetail(book) }
        waitUntil(what = "reader") { model.reader != null }
        val reader = onMain { model.reader!! }
        assertEquals("The Sea-Wolf", reader.book.title)
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), reader.chapters.map { it.title })
        assertEquals(listOf(File(reader.book.path)), vaultFiles(model))
        assertEquals(SealInfo(BookFormat.EPUB, "The Sea-Wolf", "London, Jack"), Vault.peek(File(reader.book.path)))
    }

    @Test
    fun `a download that is not a book, or is over its cap, is refused and leaves nothing`() {
        val model = newModel()
        // Each refusal's message is taken from a new exception instance, so the status must equal
        // it exactly.
        for ((id, refusal) in listOf("1031" to InvalidDownloadException(), "1032" to TooLargeException())) {
            onMain { model.status = null; model.openDetail(RemoteBook(RemoteSource.GUTENBERG, id, "Book $id", "", "", null)) }
            waitUntil(what = "refusal of $id") { model.status != null && model.downloadKey == null }
            assertEquals(refusal.message, onMain { model.status })
        }
        assertNull(onMain { model.reader })
        assertTrue(Vault.directory(model.store.dir).listFiles().orEmpty().isEmpty())
        // A body without a length is stopped once it passes the cap.
        val part = Files.createTempFile("bb", ".part").toFile().apply { deleteOnExit() }
        assertThrows<TooLargeException> {
            // A length of -1 means the size is unknown, so only the 70,000 bytes passing the
            // 65,536 cap can stop it.
            Downloader.writeCapped(ByteArrayInputStream(ByteArray(70_000)), part, -1, 65_536, { _, _ -> })
        }
    }

    @Test
    fun `the QR sign-in opens the account, and a new start re-checks it`() {
        val home = freshHome()
        val model = newModel(home)
        onMain { model.showAccount() }
        waitUntil(what = "code") { model.loginQr != null }
        assertEquals(DeskPage.LOGIN, onMain { model.page })
        val token = onMain { model.loginQr!! }
        // The token is BBQR_ followed by 32 lower-case hex digits.
        assertTrue(token.matches(Regex("BBQR_[0-9a-f]{32}")))
        assertEquals("Approved $token", stub("https://authorhub.example/stub/approve?token=$token").trim())
        // Sign-in waits for the approval, so this wait is longer than the others.
        waitUntil(30, "account") { model.account != null }
        // signedInAt changes on each run, so it is zeroed before comparing.
        assertEquals(Account("Mira Lane", "mira.lane@authorhub.example", "555-0142", "Active"), onMain { model.account!!.copy(signedInAt = 0) })
        assertEquals(DeskPage.DASHBOARD, onMain { model.page })

        // Once the site has forgotten it, the next start signs out and drops the stored session.
        stub("https://authorhub.example/stub/forget")
        val later = newModel(home)
        waitUntil(what = "sign-out") { later.account == null }
        assertFalse(File(later.store.dir, "session").exists())
    }

    @Test
    fun `the update check passes the current build and installs a newer one only when it matches`() {
        // With nothing published, the running build counts as current.
        assertEquals(UpdateCheck.Current, Updates.check())
        val root = Files.createTempDirectory("bb-update").toFile()
        withSetting("stub.publish", "1.1.0") {
            val release = (Updates.check() as UpdateCheck.Required).release
            assertEquals("1.1.0", release.version)
            // The copy's checksum does not match the download, so the install must refuse it.
            val forged = release.copy(sha256 = "0".repeat(64))
            val error = assertThrows<IllegalStateException> { Updates.install(root, forged) { _, _ -> } }
            assertEquals("The download did not match BookBoard's checksum.", error.message)
            // A refused download leaves nothing in the updates folder.
            assertTrue(File(root, "updates").listFiles().orEmpty().isEmpty())

            // An install that matches returns a shell launcher named bookboard and keeps the zip
            // under the version's name.
            val launcher = Updates.install(root, release) { _, _ -> }
            assertEquals("bookboard", launcher.name)
            assertTrue(launcher.readText().startsWith("#!/bin/sh"))
            assertTrue(File(root, "updates/1.1.0.zip").isFile)
        }
    }
}
