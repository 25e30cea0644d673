/*
 * Drives AppModel through the calls the window's pages make and checks the state those pages read:
 * imports and the format filter, book removal, a dashboard tab that failed, sign-in around a
 * sample and the account page, search, and the required-update gate. Model state is read and
 * written only inside onMain, and waitUntil polls for work the model finishes later. StubServer is
 * started once before the tests run. Most tests build their model under a fresh home folder, so
 * each keeps its own store. approve completes a sign-in by sending the token on show to the
 * server's approve address, then waits for the account.
 */
package com.selnotra.bookboard.desktop

import com.selnotra.bookboard.stubs.StubServer
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** What the window's pages rest on, through the model as the window drives it. */
class PagesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = StubServer.ensureStarted()
    }

    /** A book file of a few lines in [dir]. */
    private fun book(dir: File, name: String) = File(dir, name).apply { parentFile.mkdirs(); writeText("Chapter 1\n\nThe tide came in.") }

    /** A model with the update gate open, as the pages first see it. */
    private fun openModel(home: File = freshHome()): AppModel =
        newModel(home).also { model -> waitUntil(what = "update gate") { model.updateGate == UpdateGate.OPEN } }

    /** Approves the sign-in code on show, as the phone would, and waits for the account. */
    private fun approve(model: AppModel) {
        // The token exists only once the sign-in page has asked for a code, so it is awaited
        // before it is read.
        waitUntil(what = "code") { model.loginQr != null }
        val token = onMain { model.loginQr!! }
        // The response is not checked; success shows only as model.account being set below.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("https://authorhub.example/stub/approve?token=$token")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // Allows 30 seconds rather than the default 20, since the account arrives after the
        // approval travels back through the model's own polling.
        waitUntil(30, "account") { model.account != null }
    }

    @Test
    fun `books opened from outside join the library, and the format filter narrows it`() {
        val home = freshHome()
        val model = openModel(home)
        val tides = book(home, "shelf/tides.txt")
        val gulls = book(home, "shelf/gulls.pdf")
        // Both books are opened on the UI thread in one step, so the imports list records them in
        // the order they were opened.
        onMain { model.openExternal(tides); model.openExternal(gulls) }
        // Waits for both the hit count and the end of the scan, since hits can appear before the
        // scan ends.
        waitUntil(what = "library") { model.localHits.size == 2 && !model.scanning }
        assertEquals(listOf(tides.path, gulls.path), onMain { model.store.saved.imports })
        // With the PDF filter set, shelfOf keeps only gulls.pdf; the title it shows is the file
        // name without its extension.
        onMain { model.selectLibrary(BookFormat.PDF) }
        assertEquals(listOf("gulls"), onMain { shelfOf(model.localHits, model.libraryFormat).map { it.title } })
        // A null format removes the filter, and both books come back.
        onMain { model.selectLibrary(null) }
        assertEquals(2, onMain { shelfOf(model.localHits, model.libraryFormat).size })
    }

    @Test
    fun `a removed book leaves the library, and only a downloaded copy is deleted`() {
        val home = freshHome()
        val model = openModel(home)
        val kept = book(home, "shelf/kept.txt")
        // The copy is a sealed container at the path Vault derives from its key; its title comes
        // from the header given to seal, not from a file name.
        val copy = Vault.path(model.store.dir, "GUTENBERG:7")
        Vault.seal(model.store.dir, copy, book(home, "source.txt"), BookFormat.TXT, "Saved Copy", "Someone")
        // kept.txt is made known only through the saved imports, and refresh rescans the library
        // to pick it up.
        onMain { model.store.saved = model.store.saved.copy(imports = listOf(kept.path)); model.refresh() }
        waitUntil(what = "library") { model.localHits.size == 2 && !model.scanning }

        // Each pair is a title and the file that should remain or vanish on disk: the imported
        // file stays, the sealed copy is deleted.
        for ((title, file) in listOf("kept" to kept, "Saved Copy" to copy)) {
            val target = onMain { model.localHits.single { it.title == title } }
            // askRemove only records the book as pending; nothing is removed until the confirm
            // action runs.
            onMain { model.askRemove(target) }
            assertEquals(target, onMain { model.pendingRemove })
            // Invokes the confirm action the way the dialog's button would, which clears
            // pendingRemove.
            onMain { ConfirmRemoveAction(model)() }
            assertNull(onMain { model.pendingRemove })
            waitUntil(what = "removal of $title") { model.localHits.none { it.title == title } && !model.scanning }
            // Both kinds of removal add the book's path to the hidden set, which keeps it out of
            // later scans.
            assertTrue(target.path in onMain { model.store.saved.hidden })
            // exists() must equal (file == kept): true for the imported file, false for the
            // deleted copy.
            assertEquals(file == kept, file.exists(), title)
        }
    }

    @Test
    fun `a failed dashboard tab loads again when chosen`() {
        val model = newModel()
        // With stub.down naming the catalog host, the notes tab load fails and leaves an error
        // with no rows.
        System.setProperty("stub.down", "catalog-api.example")
        try {
            onMain { model.selectDash(DashTab.NOTES) }
            waitUntil(what = "dashboard error") { model.dashError != null && !model.dashLoading }
            assertTrue(onMain { model.dashRows.isEmpty() })
        } finally {
            System.clearProperty("stub.down")
        }
        // Try again chooses the same tab, which loads because it has no rows.
        onMain { model.selectDash(DashTab.NOTES) }
        waitUntil(what = "notes rows") { model.dashRows.isNotEmpty() }
        assertEquals("Latest notes", onMain { model.dashRows.first().title })
        assertNull(onMain { model.dashError })
    }

    @Test
    fun `Read sample asks for sign-in over the details, then opens the sample`() {
        val model = openModel()
        // Details are opened for a book from the BOOKBOARD source with id 101, and they load
        // asynchronously.
        onMain { model.openDetail(RemoteBook(RemoteSource.BOOKBOARD, "101", "The Sea Gate", "", "", null)) }
        waitUntil(what = "details") { model.detailInfo != null }
        // The sample must be known before readSample is called, or there would be nothing to open
        // after sign-in.
        assertNotNull(onMain { model.detailInfo!!.sample })
        onMain { model.readSample() }
        // The window shows sign-in while the details wait under it.
        assertEquals(DeskPage.LOGIN, onMain { model.page })
        // The detail stays set under the sign-in page, which is what lets leaveReader return to it
        // later.
        assertNotNull(onMain { model.detail })
        approve(model)
        waitUntil(30, "sample") { model.reader != null }
        // The reader's title is the book's title with " (sample)" added.
        assertEquals("The Sea Gate (sample)", onMain { model.reader!!.book.title })
        // Leaving the reader goes back to the details the sample came from.
        onMain { model.leaveReader() }
        assertEquals("The Sea Gate", onMain { model.detail?.title })
    }

    @Test
    fun `a signed-out Account opens sign-in, Cancel leaves it, and Sign out ends the account`() {
        val model = openModel()
        // Signed out, showAccount opens the sign-in page instead of the account page.
        onMain { model.showAccount() }
        assertEquals(DeskPage.LOGIN, onMain { model.page })
        waitUntil(what = "code") { model.loginQr != null }
        // dismissLogin returns to the library and drops the code, so a later showAccount asks for
        // a new one.
        onMain { model.dismissLogin() }
        assertEquals(DeskPage.LIBRARY, onMain { model.page })
        assertNull(onMain { model.loginQr })

        // Opens sign-in again for approve to complete.
        onMain { model.showAccount() }
        approve(model)
        // Once signed in, the same call opens the account page itself.
        onMain { model.showAccount() }
        assertEquals(DeskPage.ACCOUNT, onMain { model.page })
        assertEquals("Mira Lane", onMain { model.account?.name })
        // Signing out clears the account and falls back to the library page.
        onMain { model.signOut() }
        assertNull(onMain { model.account })
        assertEquals(DeskPage.LIBRARY, onMain { model.page })
    }

    @Test
    fun `a search shows the library's matches with the sources, and a blank query clears them`() {
        val home = freshHome()
        val model = openModel(home)
        val sea = book(home, "shelf/sea-notes.txt")
        // Two imported books make the whole library, so the search result can be told apart from
        // it.
        onMain { model.store.saved = model.store.saved.copy(imports = listOf(sea.path, book(home, "shelf/hills.txt").path)); model.refresh() }
        waitUntil(what = "library") { model.books.size == 2 && !model.scanning }
        val pulse = onMain { model.searchPulse }
        // askSearch raises searchPulse by exactly one per call.
        onMain { model.askSearch() }
        assertEquals(pulse + 1, onMain { model.searchPulse })
        // Local matching is synchronous: localHits is already narrowed when onQuery returns,
        // before any remote result.
        onMain { model.onQuery("sea") }
        assertEquals(listOf("sea-notes"), onMain { model.localHits.map { it.title } })
        // The remote results are a map with three entries, and the search is done once none of
        // them is still loading.
        waitUntil(what = "search") { model.remote.size == 3 && model.remote.values.none { it.loading } }
        // A query of only spaces counts as blank: the remote results are emptied and the library's
        // hits return to both books.
        onMain { model.onQuery(" ") }
        assertTrue(onMain { model.remote.isEmpty() && model.localHits.size == 2 })
    }

    @Test
    fun `a required update holds the gate, and Retry installs again but keeps it while the install fails`() {
        val home = freshHome()
        // A file where the update folder belongs makes the install fail.
        val updates = File(home, ".bookboard-desktop/updates").apply { parentFile.mkdirs(); writeText("in the way") }
        // With stub.publish set to 1.1.0, the model sees a release it must install before the gate
        // opens.
        System.setProperty("stub.publish", "1.1.0")
        try {
            val model = newModel(home)
            // The install fails on the file that sits where the updates folder should be, and the
            // model keeps the error text.
            waitUntil(what = "update error") { model.updateError?.contains("Not a directory") == true }
            assertEquals(UpdateGate.REQUIRED, onMain { model.updateGate })
            assertEquals("1.1.0", onMain { model.updateRelease?.version })
            // The retry meets a new obstacle: a folder where the download is written.
            updates.delete()
            // mkdirs creates the updates folder and a directory named like the partial download
            // inside it.
            File(updates, "1.1.0.zip.part").mkdirs()
            onMain { model.retryUpdate() }
            // The second attempt now fails while writing the download, and the gate stays REQUIRED
            // after each failure.
            waitUntil(what = "second error") { model.updateError?.contains("Is a directory") == true }
            assertEquals(UpdateGate.REQUIRED, onMain { model.updateGate })
        } finally {
            // Cleared in finally so that later models do not see a release to install.
            System.clearProperty("stub.publish")
        }
    }
}
