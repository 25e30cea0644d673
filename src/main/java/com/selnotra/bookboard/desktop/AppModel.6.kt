package com.selnotra.bookboard.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel {
    /**
     * SupervisorJob keeps one failed job (login, dashboard, detail) from cancelling the scope or
     * its siblings.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val store: Store = Store()

    private var detailJob: Job? = null

    private var loginJob: Job? = null

    private var dashJob: Job? = null
    // Where the current detail view should return when closed — so a book opened from
    // the dashboard goes back to the dashboard, not always the library.
    private var detailReturn: DeskPage = DeskPage.LIBRARY
    // Action that asked for sign-in; it runs once the QR is approved.
    private var afterLogin: (() -> Unit)? = null

    // Show the sign-in QR; when the phone approves, the account opens. Closing the
    // page stops the polling.

    private fun showLogin() {
        if (account != null) return
        if (reader != null) closeReader()
        page = DeskPage.LOGIN

        loginJob?.cancel()
        loginJob = scope.launch {
            val login = QrLogin(store.dir)
            // Repeats until signed in or the login page is left. Each pass gets a new code.
            while (isActive && page == DeskPage.LOGIN && account == null) {
                setLoginQr(null)
                setLoginMessage("Preparing a code…")
                val token = try {
                    withContext(Dispatchers.IO) { login.requestToken() }
                } catch (e: Exception) {
                    setLoginMessage(e.message ?: "Sign-in could not start.")
                    // The pause keeps a failing token request from retrying in a tight loop.
                    delay(3_000)
                    continue
                }
                setLoginQr(token)
                setLoginMessage("Open the BookBoard app and scan this code.")

                // 180_000_000_000 ns is three minutes. nanoTime is monotonic, so wall-clock
                // changes don't shorten or stretch the wait. When it runs out, the outer loop
                // requests a fresh code.
                val deadline = System.nanoTime() + 180_000_000_000L
                var finished = false
                while (isActive && page == DeskPage.LOGIN && System.nanoTime() < deadline) {
                    delay(2_000)
                    val state = withContext(Dispatchers.IO) { login.pollStatus(token) }
                    if (state != "approved") continue
                    setLoginMessage("Approved. Signing in…")
                    val signedIn = withContext(Dispatchers.IO) { login.signIn(token) }
                    if (signedIn != null) {
                        account = signedIn
                        setLoginQr(null)
                        setLoginMessage(null)
                        // Return to the action that asked for sign-in when available;
                        // otherwise open the dashboard that now exists for this account.
                        val continueWith = afterLogin
                        afterLogin = null
                        page = if (continueWith == null) DeskPage.DASHBOARD else DeskPage.LIBRARY
                        finished = true
                        flushExternal()
                        // Account and page are already set before the continuation runs, so it
                        // starts from the signed-in state on the library page.
                        continueWith?.invoke()
                    } else {
                        setLoginMessage("The phone approved, but the account did not open.")
                    }
                    // Any approval ends polling for this code. If signIn returned null, the outer
                    // loop starts over with a new code.
                    break
                }
                if (finished || account != null) break
            }
        }
    }

    fun signOut() {
        // Polling stops first so a running login job cannot set the account again after sign-out.
        stopLogin()
        afterLogin = null
        account = null
        if (reader != null) closeReader()
        detail = null
        QrLogin(store.dir).clear()
        page = DeskPage.LIBRARY
    }

    private fun stopLogin() {
        loginJob?.cancel()
        setLoginQr(null)
        // While the login page is still shown, its last message stays visible.
        if (page != DeskPage.LOGIN) setLoginMessage(null)
    }

    // The same tab with rows already loaded is not fetched again.
    fun selectDash(tab: DashTab) {
        // An empty result, whether from a failure or an unfinished load, is fetched again even for
        // the same tab.
        if (dashTab == tab && dashRows.isNotEmpty()) return
        dashTab = tab
        loadDashboard()
    }

    private fun loadDashboard() {
        // The tab that started the request owns the response. If the user switches
        // tabs while it runs, the late response is simply ignored.
        val requested = dashTab
        dashJob?.cancel()
        dashJob = scope.launch {
            // Clearing first keeps the previous tab's rows from showing under the new tab.
            setDashLoading(true); setDashError(null); dashRows = emptyList()
            val result = withContext(Dispatchers.IO) { runCatching { fetchDashboard(requested) } }
            if (dashTab != requested) return@launch
            result.onSuccess { dashRows = it; setDashLoading(false) }
                .onFailure { dashRows = emptyList(); setDashError(it.message ?: "Dashboard could not load."); setDashLoading(false) }
        }
    }

    fun openDetail(book: RemoteBook) {
        // Only this app's own catalogue has a description page; books from other
        // sources open for reading right away.
        if (book.source != RemoteSource.BOOKBOARD) { openRemote(book); return }
        // Only numeric ids are requested.
        if (!Regex("""\d{1,12}""").matches(book.id)) {
            // "42" passes. "4x2", an empty id or a 13-digit id ends here.
            setStatus("This book could not be opened."); return
        }
        detailReturn = page
        detail = book; detailInfo = null; detailError = null; detailLoading = true
        detailJob?.cancel()
        detailJob = scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { fetchBookInfo(book) } }
            // Ignore a late response from a different book.
            if (detail?.key != book.key) return@launch
            result.onSuccess { detailInfo = it; detail = it.book; detailLoading = false }
                .onFailure { detailError = it.message ?: "Book details could not load."; detailLoading = false }
        }
    }

    fun closeDetail() {
        detailJob?.cancel()
        // Cancelling, plus detail becoming null, keeps a late response from reopening the page.
        detail = null; detailInfo = null; detailError = null; detailLoading = false
        // Return to wherever the user opened the book from.
        page = detailReturn
    }

    // The sample opens as its own book, under a `:sample` id and title.
    fun readSample() = requireAccount {
        // Does nothing until details have loaded and include a sample.
        val info = detailInfo ?: return@requireAccount
        val sample = info.sample ?: return@requireAccount
        openRemote(info.book.copy(
            id = info.book.id + ":sample",
            title = info.book.title + " (sample)",
            restricted = false,
            sample = sample,
        ))
    }
}
