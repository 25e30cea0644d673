package com.selnotra.bookboard.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Debounce before a search fires — long enough that typing isn't punished. */
private const val DEBOUNCE_MS = 400L

class AppModel(
    private val scope: CoroutineScope,
    private val store: Store,
    queryState: MutableState<String>,
    searchPulseState: MutableIntState,
    libraryFormatState: MutableState<BookFormat?>,
) {
    var query: String by queryState
        private set

    var libraryFormat: BookFormat? by libraryFormatState
        private set

    var searchPulse: Int by searchPulseState
        private set

    private var searchJob: Job? = null

    /**
     * Held while the app waits for sign-in; runs once there's an
     * account to act on, and is dropped when login is cancelled.
     */
    private var afterLogin: (() -> Unit)? = null

    /** Per-keystroke entry point: filter locals, debounce remotes. */
    fun onQuery(value: String) {
        query = value
        applyLocalFilter()
        // Cancelling the pending job restarts the debounce, so only the last keystroke in a 400 ms
        // burst reaches the sources.
        searchJob?.cancel()
        val trimmed = value.trim()
        // A blank query clears remote results at once and makes no remote call.
        if (trimmed.isEmpty()) {
            remote = emptyMap()
            searching = false
            return
        }
        searchJob = scope.launch {
            delay(DEBOUNCE_MS)
            if (!isActive) return@launch
            searching = true
            // Every source shows as loading until its results arrive.
            remote = RemoteSource.entries.associateWith { Section(loading = true) }
            // All sources are searched in parallel.
            val results = RemoteSource.entries.map { src ->
                async(Dispatchers.IO) { searchSource(src, scope, trimmed) }
            }.awaitAll()
            // Results are dropped if the query changed while sources were searched, so an older
            // search can never overwrite a newer one.
            if (!isActive || query.trim() != trimmed) return@launch
            remote = results.associate { (src, result) ->
                val section = result.fold(
                    onSuccess = { Section(hits = it.hits, page = 1, hasMore = it.hasMore) },
                    onFailure = { Section(error = it.message ?: "Search failed") },
                )
                src to section
            }
            searching = false
        }
    }

    /** Ask for the next page of one source. Cheap no-op when not possible. */
    fun loadMore(source: RemoteSource) {
        val q = query.trim()
        val current = remote[source] ?: return
        if (q.isEmpty() || !current.hasMore || current.loading) return
        // For example, after page 1 this asks for page 2, and its hits are appended to the ones
        // already shown.
        val next = current.page + 1
        // Marking the section loading before launching makes a second call return at the guard
        // above, so one source never fetches two pages at once.
        remote = remote + (source to current.copy(loading = true))
        scope.launch {
            val result = withContext(Dispatchers.IO) { fetchPage(scope, source, q, next) }
            // Stale: the user typed something new while we were away.
            if (query.trim() != q) return@launch
            // This re-reads remote at completion, so sections other sources updated meanwhile are
            // kept.
            remote = remote + (source to result.fold(
                onSuccess = {
                    current.copy(hits = current.hits + it.hits, page = next,
                        hasMore = it.hasMore, error = null, loading = false)
                },
                onFailure = {
                    // Keep what we already have; just say why there's no more.
                    current.copy(error = it.message ?: "Search failed", loading = false)
                },
            ))
        }
    }

    /** Opens a library book; books that came from BookBoard need a signed-in account. */
    fun open(book: LocalBook) {
        val origin = store.saved.origins[book.path]
        if (origin == "BOOKBOARD") {
            requireAccount { openFile(File(book.path), book) }
            return
        }
        openFile(File(book.path), book)
    }

    private fun requireAccount(block: () -> Unit) {
        if (account != null) return block()
        // Remember what to run once the user has signed in.
        afterLogin = block
        showLogin()
    }

    /** The user closed the login window without finishing. */
    fun dismissLogin() {
        // Clearing the pending action stops a later sign-in from running it.
        afterLogin = null
        stopLogin()
        page = DeskPage.LIBRARY
    }

    /** Open a book handed to the app from outside it. */
    fun openExternal(file: File) {
        // Files inside the app's own data directory are ignored.
        if (!file.isFile || formatOf(file) == null || insideAppData(file)) return
        val path = file.absolutePath
        val inFolder = store.saved.folder?.let {
            // The trailing separator keeps a sibling folder sharing the prefix, such as "/books2"
            // for "/books", from counting as inside.
            path.startsWith(File(it).absolutePath + File.separator)
        } ?: false
        // Imports also unhide the path, so a previously hidden book shows again.
        if (!store.saved.imports.contains(path) && !inFolder) {
            store.saved = store.saved.copy(
                imports = (store.saved.imports + path).distinct(),
                hidden = store.saved.hidden - path,
            )
            store.write()
            refresh()
        }
        // The lookup runs after refresh, so a just-imported file can match; otherwise null is
        // passed.
        openFile(file, books.firstOrNull { it.path == path })
    }

    // --- navigation ---

    fun showLibrary() {
        stopLogin()
        if (reader != null) closeReader()
        detail = null
        page = DeskPage.LIBRARY
        // Clearing the query also resets the local filter and remote results.
        onQuery("")
    }

    fun leaveReader() {
        closeReader()
        // Closing the reader under a detail page lands you back on that
        // page — not silently on the library underneath it.
        if (detail != null) return
        page = DeskPage.LIBRARY
    }

    fun selectLibrary(format: BookFormat?) {
        libraryFormat = format
    }

    fun askSearch() {
        stopLogin()
        if (reader != null) closeReader()
        detail = null
        page = DeskPage.SEARCH
        // Bumping searchPulse signals the search page.
        searchPulse++
    }

    fun showDashboard() {
        stopLogin()
        if (reader != null) closeReader()
        detail = null
        page = DeskPage.DASHBOARD
        // The dashboard loads only while it has no rows.
        if (dashRows.isEmpty()) loadDashboard()
    }

    fun showAccount() {
        stopLogin()
        if (reader != null) closeReader()
        detail = null

        // Without an account the page stays where it is and only login is shown.
        if (account == null) {
            showLogin()
            return
        }

        page = DeskPage.ACCOUNT
    }
}
