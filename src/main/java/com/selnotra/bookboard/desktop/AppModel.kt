package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Component
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Debounce before a search fires — long enough that typing isn't punished. */
private const val DEBOUNCE_MS = 400L

/**
 * Each property is backed by Compose snapshot state, so composables that read one recompose when
 * it is assigned.
 */
class AppModel {
    /**
     * A SupervisorJob keeps one failed coroutine (poller, classifier, sign-in check) from
     * cancelling the others.
     */
    private val job = SupervisorJob()
    /** Limits how many covers are fetched at once. */
    // Holds the app's parallel cover fetches to 2 at a time.
    private val coverGate = Semaphore(2)
    /**
     * Work launched here without a dispatcher runs on Main, so it can write Compose state
     * directly.
     */
    val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)

    // ── Audio ────────────────────────────────────────────────────────────────

    val audioEngine: AudioEngine = AudioEngine { playing: Boolean,
                                                 fraction: Float,
                                                 elapsed: String,
                                                 total: String,
                                                 buffering: Boolean ->
        scope.launch {
            applyAudioState(playing, fraction, elapsed, total, buffering)
        }
    }

    // Streaming-audiobook playback.
    var audioPlaying by mutableStateOf(false)
    var audioFraction by mutableFloatStateOf(0f)
    /**
     * Starts as "elapsed / total", in the same "m:ss" form as audioElapsed and audioTotal.
     */
    var audioTime by mutableStateOf("0:00 / 0:00")
    var audioElapsed by mutableStateOf("0:00")
    var audioTotal by mutableStateOf("0:00")
    /** The current track is still loading. */
    var audioBuffering by mutableStateOf(false)
    /** Cover of the playing audiobook. */
    var audioCoverBytes by mutableStateOf<ByteArray?>(null)
    var streamProgress by mutableFloatStateOf(0f)
    /** The active book is playing as a stream. */
    var streaming by mutableStateOf(false)

    /** The play file a stream is currently being written into, if any. */
    private var livePlay: File? = null

    /** Download state of the in-flight stream. */
    private var streamHold: StreamHold? = null

    // ── Persisted prefs ───────────────────────────────────────────────────────
    val store = Store(File(System.getProperty("user.home"), ".bookboard-desktop"))

    // --- Reading view ---------------------------------------------------------
    var night by mutableStateOf(false)
        /**
         * These setters are private, so only AppModel itself can change the reading settings;
         * other code can only read them.
         */
        private set
    /**
     * The int and float state holders store primitives without boxing.
     */
    var fontSize by mutableIntStateOf(18)
        private set
    /**
     * Defaults come from the first enum entry, so reordering PageTheme, PageFont, PageLeading,
     * BookFormat, DashTab or UpdateGate changes what a fresh model starts with.
     */
    var pageTheme by mutableStateOf(PageTheme.entries.first())
        private set
    var pageFont by mutableStateOf(PageFont.entries.first())
        private set
    var pageWidth by mutableStateOf(PageWidth.COMFORT); private set
    var pageLeading by mutableStateOf(PageLeading.entries.first())
        private set
    var readerSearch by mutableStateOf(false)
    /** The reader's open popover. */
    var readerTune by mutableStateOf(false)

    // --- Library --------------------------------------------------------------
    /**
     * Compose sees a change only when a new list is assigned, never when elements change in place.
     */
    var books by mutableStateOf<List<LocalBook>>(emptyList())
    var query by mutableStateOf("")
        private set
    // Local results for the current query.
    var localHits by mutableStateOf<List<LocalBook>>(emptyList())
        private set
    // Online results per source.
    var remote by mutableStateOf<Map<RemoteSource, Section>>(emptyMap())
    var searching by mutableStateOf(false)
    // Background library scan progress.
    var scanning by mutableStateOf(false)
    var capped by mutableStateOf(false)
    var status by mutableStateOf<String?>(null)
    /** The book currently downloading, and how far along it is. */
    var downloadKey by mutableStateOf<String?>(null)
    var downloadTitle by mutableStateOf<String?>(null)
    var downloadProgress by mutableStateOf(0f)
    /** The book currently being opened. */
    var opening by mutableStateOf<String?>(null)
    /** The open book, or null. */
    var reader by mutableStateOf<ReaderSession?>(null)

    // --- Remove-from-library confirmation -------------------------------------
    /** The local book pending removal. */
    var pendingRemove by mutableStateOf<LocalBook?>(null)

    // --- Chapter and bookmark lists -------------------------------------------
    var showChapters by mutableStateOf(false)
    var showBookmarks by mutableStateOf(false)

    /** Bumped to focus the search field. */
    var searchPulse by mutableIntStateOf(0)
        private set

    // --- Desk navigation + book details ---------------------------------------
    var page by mutableStateOf(DeskPage.DASHBOARD)
    /** Which format the library shows. */
    var libraryFormat by mutableStateOf<BookFormat?>(null)
        private set
    /** The book open in Details. */
    var detail by mutableStateOf<RemoteBook?>(null)
    var detailInfo by mutableStateOf<BookInfo?>(null)
    var detailLoading by mutableStateOf(false)
    var detailError by mutableStateOf<String?>(null)

    // --- Login ----------------------------------------------------------------
    /** The account profile, absent when signed out. */
    var account by mutableStateOf<Account?>(null)
    // Sign-in QR code and status message.
    /** A live login QR, absent otherwise. */
    var loginQr by mutableStateOf<String?>(null)
    /** The last sign-in outcome. */
    var loginMessage by mutableStateOf<String?>(null)

    // --- Dashboard -------------------------------------------------------------
    /** The Dashboard tab and the rows it shows. */
    var dashTab by mutableStateOf(DashTab.entries.first())
    var dashRows by mutableStateOf<List<DashRow>>(emptyList())
    var dashLoading by mutableStateOf(false)
    /** A failed dashboard load. */
    var dashError by mutableStateOf<String?>(null)

    // --- App updates -----------------------------------------------------------
    var updateGate by mutableStateOf(UpdateGate.entries.first())
    /** The release to install. */
    var updateRelease by mutableStateOf<RemoteRelease?>(null)
    /** Install progress. */
    var updateProgress by mutableStateOf(0f)
    var updateError by mutableStateOf<String?>(null)
        /**
         * Only AppModel can set or clear the update error.
         */
        private set

    /**
     * Last path segment of the saved folder, such as "Books" for "/home/a/Books". It is null when
     * no folder is saved, and it is recomputed on every read.
     */
    val folderLabel: String? get() = store.saved.folder?.let { File(it).name }

    private var updateJob: Job? = null

    private var searchJob: Job? = null

    private var detailJob: Job? = null

    private var loginJob: Job? = null

    private var dashJob: Job? = null
    // Where the current detail view should return when closed — so a book opened from
    // the dashboard goes back to the dashboard, not always the library.
    /** The page to return to when details close. */
    private var detailReturn: DeskPage = DeskPage.LIBRARY

    /** The pending debounced save, if any. */
    private var saveJob: Job? = null

    /** Counts reader renders. */
    var renderGen = 0
        private set

    /**
     * Held while the app waits for sign-in; runs once there's an
     * account to act on, and is dropped when login is cancelled.
     */
    // Action that asked for sign-in; it runs once the QR is approved.
    private var afterLogin: (() -> Unit)? = null

    /** Files waiting to be added. */
    private val waitingFiles: MutableList<File> = ArrayList()

    init {
        // Must run before the saved fields below are read. Otherwise they would hold defaults
        // rather than the stored values.
        store.load()
        // Shred play files left behind by an earlier session.
        Vault.directory(store.dir).listFiles()
            ?.filter { it.name.startsWith("play-") }
            ?.forEach { Vault.shred(it) }
        night = store.saved.night
        fontSize = store.saved.fontSize
        // A stored name that matches no enum entry, such as a removed or blank one, falls back to
        // the default, so loading never throws here.
        pageTheme = PageTheme.values().firstOrNull { it.name == store.saved.pageTheme } ?: PageTheme.PAPER
        pageFont = PageFont.values().firstOrNull { it.name == store.saved.pageFont } ?: PageFont.SERIF
        pageWidth = PageWidth.values().firstOrNull { it.name == store.saved.pageWidth } ?: PageWidth.COMFORT
        pageLeading = PageLeading.values().firstOrNull { it.name == store.saved.pageLeading } ?: PageLeading.EASY
        account = QrLogin(store.dir).readAccount()
        refresh()
        loadDashboard()

        // Poll the open queue for files handed to the app from outside.
        scope.launch(Dispatchers.IO) {
            val queue = File(store.dir, "open.queue")
            while (isActive) {
                val files = drainOpenQueue(queue)
                if (files.isNotEmpty()) {
                    // waitingFiles is a plain ArrayList, so additions hop to the main thread
                    // instead of being made from the IO poller.
                    // They open there at once, through flushExternal.
                    withContext(Dispatchers.Main) {
                        waitingFiles.addAll(files)
                        flushExternal()
                    }
                }
                // New entries in the queue file are picked up at most about 400 ms after they
                // appear.
                delay(400)
            }
        }

        scope.launch(Dispatchers.IO) {
            // A failure to classify is treated the same as finding nothing, so startup carries on.
            val extra = runCatching {
                Vault.classifySealed(store.dir, store.saved.origins)
            }.getOrDefault(emptyMap())
            // Skip the main-thread hop when there is nothing new to record.
            if (extra.isEmpty()) return@launch
            withContext(Dispatchers.Main) {
                saveOrigins(extra)
            }
        }

        checkForUpdate()

        // Without an account the app opens on the library rather than the default dashboard.
        if (account == null) {
            page = DeskPage.LIBRARY
        } else {
            // Check the saved sign-in against the server; drop it when the server no longer knows it.
            scope.launch {
                val live = runCatching {
                    stillSignedIn()
                }
                // A failed check (for example, no network) keeps the saved account. Only a
                // successful answer of null signs out and clears the stored login.
                if (live.isSuccess && live.getOrNull() == null) {
                    account = null
                    QrLogin(store.dir).clear()
                    // Other pages stay where they are. Only the account page would be left showing
                    // a sign-in that no longer exists.
                    if (page == DeskPage.ACCOUNT) {
                        page = DeskPage.LIBRARY
                    }
                } else if (live.isSuccess) {
                    account = live.getOrNull()
                }
            }
        }
    }

    /**
     * Checks whether a newer build has to be installed before BookBoard opens.
     * A required release blocks the app and downloads + applies itself; any other
     * result opens the gate.
     */
    private fun checkForUpdate() {
        // Cancelling first keeps an older check from setting the gate after a newer one.
        updateJob?.cancel()
        updateError = null
        updateJob = scope.launch {
            val check = withContext(Dispatchers.IO) { checkUpdateResult() }
            // If the job was cancelled while fetching, the gate is left untouched.
            if (!isActive) return@launch
            if (check is UpdateCheck.Required) {
                updateRelease = check.release
                updateGate = UpdateGate.REQUIRED
                applyUpdate(check.release)
            } else {
                updateGate = UpdateGate.OPEN
            }
        }
    }

    /**
     * Re-runs [applyUpdate] against the held release, cancelling whatever update work is
     * still in flight. Without a held release, the whole check runs again.
     */
    fun retryUpdate() {
        val release = updateRelease
        if (release == null) {
            updateGate = UpdateGate.CHECKING
            checkForUpdate()
            return
        }
        updateJob?.cancel()
        updateJob = scope.launch { applyUpdate(release) }
    }

    /**
     * Downloads and installs [release] on [Dispatchers.IO], reporting progress as it goes.
     * On success it hands off to the new launcher and exits; on failure it records the
     * error message and resets the progress.
     */
    private suspend fun applyUpdate(release: RemoteRelease) {
        updateError = null
        updateProgress = -1f
        try {
            val launcher = withContext(Dispatchers.IO) {
                Updates.install(store.dir, release) { read, total ->
                    val fraction = if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else -1f
                    // The callback runs inside the IO work, so each fraction is reported through a
                    // new coroutine on scope rather than set here. For example, 512 of 2048 bytes
                    // gives 0.25, and a total of 0 or less gives -1.
                    scope.launch { applyUpdateProgress(fraction) }
                }
            }
            // This checks the whole scope, not just this job, so no handoff or exit happens once
            // the model's scope is cancelled.
            if (!scope.isActive) return
            Updates.handoff(launcher)
            // The new launcher is up; this instance retires.
            exitProcess(0)
        } catch (e: CancellationException) {
            // A retry cancels this job; rethrowing keeps that from being recorded as an update
            // error.
            throw e // cancellation is not a failure
        } catch (e: Exception) {
            updateError = e.message ?: "The update could not be installed."
            updateProgress = -1f
        }
    }

    fun importBooks(parent: Component) {
        // The saved folder is the starting point only while it still exists as a directory.
        val initialDir = store.saved.folder?.let(::File)?.takeIf { it.isDirectory }
        val chooser = JFileChooser(initialDir).apply {
            fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
            isMultiSelectionEnabled = true
            dialogTitle = "Import a book or a folder"
            approveButtonText = "Import"
            fileFilter = FileNameExtensionFilter("Books (EPUB, PDF, TXT, MP3)", "epub", "pdf", "txt", "mp3")
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return

        // The selection may be empty even after approval, so this falls back to the single
        // selected file.
        val picked = (chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) })
        if (picked.isEmpty()) return
        // BookBoard's own data dir is private; nothing is imported from inside it.
        if (picked.any { insideAppData(it) }) {
            status = "That folder is BookBoard's private storage."
            return
        }
        val s = store.saved
        val files = picked.filter { it.isFile && formatOf(it) != null }.map { it.absolutePath }
        // Only the first picked folder is kept; any other folders are ignored.
        val dir = picked.firstOrNull { it.isDirectory }?.absolutePath
        if (files.isEmpty() && dir == null) {
            status = "Choose an EPUB, PDF, TXT, MP3, or a folder of books."
            return
        }
        store.saved = s.copy(
            folder = dir ?: s.folder,
            imports = (s.imports + files).distinct(),
            hidden = s.hidden - files.toSet(), // un-hide anything just imported
        )
        store.write()
        status = null
        refresh()
        showLibrary()
    }

    private fun insideAppData(f: File): Boolean {
        val target = f.absoluteFile
        val root = store.dir.absoluteFile
        // The separator is appended so a sibling such as "data2" is not taken as inside "data".
        return target == root || target.absolutePath.startsWith(root.absolutePath + File.separator)
    }

    fun refresh() {
        scope.launch {
            scanning = true
            val (s, scan) = withContext(Dispatchers.IO) { RefreshScan(this@AppModel)() }
            // Only the scan metadata is replaced in the saved state. What was saved while the scan ran
            // (an origin, an import, a setting) stays; keys the vault moved come in from the scan's copy.
            store.saved = store.saved.let { now ->
                now.copy(hidden = now.hidden + s.hidden, progress = s.progress + now.progress, meta = scan.meta)
            }
            books = scan.books
            capped = scan.capped
            applyLocalFilter()
            scanning = false
            scheduleSave()
        }
    }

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
                async(Dispatchers.IO) { onQueryResult(src, trimmed) }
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
            val result = withContext(Dispatchers.IO) { loadMoreResult(source, q, next) }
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
                loginQr = null
                loginMessage = "Preparing a code…"
                val token = try {
                    withContext(Dispatchers.IO) { LoginToken(login)() }
                } catch (e: Exception) {
                    loginMessage = e.message ?: "Sign-in could not start."
                    // The pause keeps a failing token request from retrying in a tight loop.
                    delay(3_000)
                    continue
                }
                loginQr = token
                loginMessage = "Open the BookBoard app and scan this code."

                // 180_000_000_000 ns is three minutes. nanoTime is monotonic, so wall-clock
                // changes don't shorten or stretch the wait. When it runs out, the outer loop
                // requests a fresh code.
                val deadline = System.nanoTime() + 180_000_000_000L
                var finished = false
                while (isActive && page == DeskPage.LOGIN && System.nanoTime() < deadline) {
                    delay(2_000)
                    val state = withContext(Dispatchers.IO) { LoginStatus(login, token)() }
                    if (state != "approved") continue
                    loginMessage = "Approved. Signing in…"
                    val signedIn = withContext(Dispatchers.IO) { SignedLogin(login, token)() }
                    if (signedIn != null) {
                        account = signedIn
                        loginQr = null
                        loginMessage = null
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
                        loginMessage = "The phone approved, but the account did not open."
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
        loginQr = null
        // While the login page is still shown, its last message stays visible.
        if (page != DeskPage.LOGIN) loginMessage = null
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
            dashLoading = true; dashError = null; dashRows = emptyList()
            val result = withContext(Dispatchers.IO) { loadDashboardResult(requested) }
            if (dashTab != requested) return@launch
            result.onSuccess { dashRows = it; dashLoading = false }
                .onFailure { dashRows = emptyList(); dashError = it.message ?: "Dashboard could not load."; dashLoading = false }
        }
    }

    fun openDetail(book: RemoteBook) {
        // Only this app's own catalogue has a description page; books from other
        // sources open for reading right away.
        if (book.source != RemoteSource.BOOKBOARD) { openRemote(book); return }
        // Only numeric ids are requested.
        if (!Regex("""\d{1,12}""").matches(book.id)) {
            // "42" passes. "4x2", an empty id or a 13-digit id ends here.
            status = "This book could not be opened."; return
        }
        detailReturn = page
        detail = book; detailInfo = null; detailError = null; detailLoading = true
        detailJob?.cancel()
        detailJob = scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { openDetailResult(book) } }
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
            locked = false,
            download = sample,
        ))
    }

    // ── Open a remote book ──────────────────────────────────────

    /**
     * Reads the book in the detail sheet. A book that can be downloaded asks for
     * the account first; any other book reports why it cannot be read.
     */
    fun readFullBook() {
        val book = detailInfo?.book ?: detail
        if (book == null || book.locked || book.download == null) {
            // Nothing to download, so no sign-in is asked for.
            readFullBookNow()
            return
        }
        requireAccount { readFullBookNow() }
    }

    private fun readFullBookNow() {
        // The book is looked up again here rather than passed in, so the book in the sheet when
        // this runs is used.
        val book = detailInfo?.book ?: detail ?: return
        if (book.locked || book.download == null) {
            status = when {
                book.detail == "Video" -> "“${book.title}” is a video. Playback stays on the phone app for now."
                // A price above zero counts as paid even when the detail text does not say so.
                book.detail.startsWith("Paid") || (detailInfo?.price ?: 0.0) > 0 ->
                    "“${book.title}” is paid on BookBoard. Buying stays on your account for now."
                else -> "The full book is not available to download yet."
            }
            return
        }
        openRemote(book)
    }

    /**
     * Downloads [book] and opens it in the reader. A BookBoard book asks for the
     * account first; a book from any other source opens without it.
     */
    private fun openRemote(book: RemoteBook) {
        if (book.source == RemoteSource.BOOKBOARD) {
            requireAccount { openRemoteNow(book) }
        } else {
            openRemoteNow(book)
        }
    }

    private fun openRemoteNow(book: RemoteBook) {
        if (book.locked) {
            status = when {
                book.detail == "Video" -> "“${book.title}” is a video. Playback stays on the phone app for now."
                book.detail.startsWith("Paid") -> "“${book.title}” is paid on BookBoard. Buying stays on your account for now."
                else -> "“${book.title}” is not available to open yet."
            }
            return
        }
        // A request made while another transfer is running is dropped with no status message.
        if (downloadKey != null) return  // one transfer at a time

        scope.launch {
            downloadKey = book.key
            try {
                val file = withContext(Dispatchers.IO) {
                    openRemoteFile(book)
                }
                if (file.format == BookFormat.MP3) {
                    // An MP3 is streamed rather than saved and opened in the reader.
                    streamAudio(book, file)
                } else {
                    saveBook(book, file)
                }
            } catch (error: Exception) {
                // An error with no message still reports a status.
                status = error.message ?: "Download failed."
            } finally {
                // Runs on success and on failure, so a failed download never blocks later ones.
                downloadKey = null
                downloadTitle = null
                downloadProgress = -1f
            }
        }
    }

    /**
     * Records which source a saved file came from. Nothing is written when that
     * source is already recorded for the path.
     */
    internal fun rememberOrigin(path: String, source: RemoteSource) {
        // Unchanged origins skip the store write.
        if (store.saved.origins[path] == source.name) return
        store.saved = store.saved.copy(origins = store.saved.origins + (path to source.name))
        store.write()
    }

    private suspend fun saveBook(book: RemoteBook, file: RemoteFile) {
        downloadTitle = book.title
        downloadProgress = -1f

        val saved = withContext(Dispatchers.IO) {
            val saved = Downloader.download(store.dir, book, file) { read, length ->
                val fraction = if (length > 0L) (read.toFloat() / length).coerceIn(0f, 1f) else -1f
                // The callback runs on the IO dispatcher, so each update is launched in the
                // model's scope rather than set directly.
                scope.launch { ApplyDownloadProgress(this@AppModel, fraction)() }
            }
            // The remote cover, when there is one, is stored for the saved file.
            book.coverUrl?.let(::fetchCover)?.let { png ->
                Covers.write(store.dir, saved.absolutePath, png)
            }
            saved
        }
        rememberOrigin(saved.absolutePath, book.source)
        status = null
        refresh()
        openFile(saved, null, book.title)
    }

    private suspend fun streamAudio(book: RemoteBook, file: RemoteFile) {
        val vaultFile = Vault.path(store.dir, book.key)

        // A copy already in the vault is opened directly instead of streamed.
        if (withContext(Dispatchers.IO) { StreamAudioCheck(vaultFile)() }) {
            rememberOrigin(vaultFile.absolutePath, book.source)
            openFile(vaultFile, null, book.title)
            return
        }

        val playFile = File(Vault.directory(store.dir), "play-${System.nanoTime()}.bin")
        // A negative size becomes 0, meaning unknown.
        val hold = StreamHold().apply { expected = file.sizeBytes.coerceAtLeast(0L) }
        livePlay = playFile
        streamHold = hold
        streamProgress = 0f

        streaming = true
        audioBuffering = true
        audioEngine.stop()
        reader?.close()
        val pseudo = LocalBook(playFile.absolutePath, book.title, book.author, BookFormat.MP3, System.currentTimeMillis(), false)
        reader = ReaderSession(pseudo, emptyList(), null, AudioTrack(playFile, false), Place(), emptyList())
        streaming = true
        audioBuffering = true
        status = null

        try {
            coroutineScope {
                val download = launchStreamDownload(playFile, file, vaultFile, book, hold)
                launch(Dispatchers.IO) { streamAudioCover(book, vaultFile, playFile) }

                val ready = withContext(Dispatchers.IO) { isAudioReady(playFile, hold) }

                // The reader may have been closed or replaced while waiting, so the engine is only
                // opened if it still plays this file.
                if (reader?.audio?.file == playFile) {
                    if (ready) {
                        // Length floor of 1 byte: with an unknown size (expected 0) and nothing
                        // written yet, total is 1.
                        val total = maxOf(hold.expected, playFile.length(), 1L)
                        // Playback counts as ended only once the download has finished, so
                        // reaching the current end of the file waits for more data.
                        audioEngine.open(playFile, total, streaming = true, finished = { hold.done })
                        try {
                            download.await()
                        } catch (e: Exception) {
                            // A failed download closes the reader only if under 2048 bytes
                            // arrived; otherwise what was received stays playable.
                            if (reader?.audio?.file == playFile && playFile.length() < 2048) closeReader()
                            throw e
                        }
                    } else {
                        // Never got to play: close the reader, let the download finish,
                        // then surface its error.
                        closeReader()
                        runCatching { download.await() }
                        throw IllegalStateException(hold.error?.message ?: "Could not stream this audiobook.")
                    }
                } else {
                    // Nothing plays this file, so download errors are ignored here.
                    runCatching { download.await() }
                }
            }
        } finally {
            opening = null
            streamProgress = -1f
            // The play file is only shredded here once no reader uses it; a file still playing is
            // left for closeReader.
            if (reader?.audio?.file != playFile) {
                audioEngine.stop()
                Vault.shred(playFile)
                if (livePlay == playFile) livePlay = null
            }
        }
    }

    /**
     * Close the open book, stop the shared player and reset the reader panels.
     */
    fun closeReader() {
        val current = reader?.audio?.file
        audioEngine.stop()
        persistSessionNow()
        reader?.close()
        reader = null
        showChapters = false
        showBookmarks = false
        readerSearch = false
        readerTune = false
        audioCoverBytes = null
        audioBuffering = false
        streaming = false
        // Drop a fully downloaded streaming temp file now.
        if (current != null && current == livePlay && streamHold?.done == true) {
            Vault.shred(current)
            livePlay = null
        }
        store.write()
    }

    /** Turn the page/section forward (+1) or back (-1). */
    fun turn(delta: Int) {
        val r = reader ?: return
        if (r.pdf != null) {
            val next = (r.page + delta).coerceIn(0, r.pdf.pageCount - 1)
            // Already at the first or last position: no render and no save.
            if (next == r.page) return
            r.page = next
            renderPage()
        } else if (r.chapters.isNotEmpty()) {
            val next = (r.chapter + delta).coerceIn(0, r.chapters.lastIndex)
            if (next == r.chapter) return
            r.chapter = next
            r.paragraph = 0
            r.anchor += 1
        }
        scheduleSave()
    }

    /** Jump to a chapter by index. */
    fun goToChapter(index: Int) {
        val r = reader ?: return
        // The upper bound is held at 0 or more so an empty chapter list does not throw.
        r.chapter = index.coerceIn(0, (r.chapters.lastIndex).coerceAtLeast(0))
        r.paragraph = 0
        r.anchor += 1
        showChapters = false
        scheduleSave()
    }

    // ---- Reading ------------------------------------------------------------

    fun goToPage(page: Int) {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        // coerceIn throws on an empty range, so this relies on pageCount being at least 1.
        session.page = page.coerceIn(0, pdf.pageCount - 1)
        renderPage()
        scheduleSave()
    }

    /** Remembers the given paragraph as the reading position. */
    fun rememberParagraph(index: Int) {
        val session = reader ?: return
        // Skips repeated reports of the same paragraph so they don't schedule a save each time.
        if (session.paragraph == index) return
        session.paragraph = index
        scheduleSave()
    }

    fun setBookQuery(value: String) {
        val session = reader ?: return
        session.query = value
        rebuildHits()
        jumpToHit()
    }

    fun stepHit(delta: Int) {
        val session = reader ?: return
        if (session.hits.isEmpty()) return
        // mod keeps the index non-negative, e.g. index 0, delta -1, 5 hits gives 4.
        session.hitIndex = (session.hitIndex + delta).mod(session.hits.size)
        jumpToHit()
    }

    fun toggleBookmark() {
        val session = reader ?: return
        val here = session.place()
        // PDF places and ebook places are compared differently, so the kind is passed along.
        val isPdf = session.pdf != null
        val existing = session.marks.indexOfFirst { samePlace(it.place, here, isPdf) }
        if (existing >= 0) session.marks.removeAt(existing)
        else session.marks.add(Bookmark(here, bookmarkLabel(session)))
        scheduleSave()
    }

    fun removeBookmark(index: Int) {
        val session = reader ?: return
        if (index !in session.marks.indices) return
        session.marks.removeAt(index)
        scheduleSave()
    }

    fun goToBookmark(mark: Bookmark) {
        val session = reader ?: return
        session.chapter = mark.place.chapter
        session.paragraph = mark.place.paragraph
        if (session.pdf != null) {
            session.page = mark.place.page
            renderPage()
        }
        // Bump the anchor, then close the bookmarks sheet.
        session.anchor++
        showBookmarks = false
        scheduleSave()
    }

    fun bookmarkedHere(): Boolean {
        val session = reader ?: return false
        val here = session.place()
        val isPdf = session.pdf != null
        return session.marks.any { samePlace(it.place, here, isPdf) }
    }

    // ---- Appearance ---------------------------------------------------------

    fun useNight(value: Boolean) {
        night = value
        store.saved = store.saved.copy(night = value)
        scheduleSave()
    }

    /** Steps the ebook font size. */
    fun setFont(delta: Int) {
        chooseFont(fontSize + delta)
    }

    /** Sets an exact font size, clamped to 14..36. */
    fun chooseFont(value: Int) {
        // E.g. 36 + 2 stays 36 and 14 - 1 stays 14.
        fontSize = value.coerceIn(14, 36)
        store.saved = store.saved.copy(fontSize = fontSize)
        scheduleSave()
    }

    fun usePageTheme(value: PageTheme) {
        pageTheme = value
        store.saved = store.saved.copy(pageTheme = value.name)
        scheduleSave()
    }

    fun usePageFont(value: PageFont) {
        pageFont = value
        store.saved = store.saved.copy(pageFont = value.name)
        scheduleSave()
    }

    fun usePageLeading(value: PageLeading) {
        pageLeading = value
        store.saved = store.saved.copy(pageLeading = value.name)
        scheduleSave()
    }

    /** Steps to the next page theme, wrapping around. */
    fun cyclePageTheme() {
        val all = PageTheme.entries
        // Wraps around, e.g. the last of 4 themes (ordinal 3) goes to (3 + 1) % 4 = 0.
        usePageTheme(all[(pageTheme.ordinal + 1) % all.size])
    }

    // ---- Library removal ----------------------------------------------------

    fun askRemove(book: LocalBook) {
        pendingRemove = book
    }

    /**
     * Hides the pending book from the library. A downloaded copy is deleted
     * from disk and its cached cover is dropped.
     */
    fun confirmRemove() {
        val book = pendingRemove ?: return
        // Cleared first so a second confirm finds nothing to remove.
        pendingRemove = null
        // Closes the reader before its file is deleted below.
        if (reader?.book?.path == book.path) closeReader()
        store.saved = store.saved.copy(
            hidden = store.saved.hidden + book.path,
            origins = store.saved.origins - book.path,
        )
        // Only a downloaded copy is deleted; any other book is just hidden.
        if (book.downloaded) File(book.path).delete()
        Covers.delete(store.dir, book.path)
        store.write()
        refresh()
    }

    // ---- Audio --------------------------------------------------------------

    /** Saves the open book's progress and the store, then stops audio and cancels background work. */
    fun flush() {
        // Drops the pending debounced save because the session is saved right away instead.
        saveJob?.cancel()
        persistSessionNow()
        audioEngine.stop()
        store.write()
        reader?.close()
        // Cancelled last, after everything is written; coroutines launched in scope stop with it.
        job.cancel()
    }

    fun toggleAudio() {
        audioEngine.toggle()
    }

    fun skipAudio(seconds: Int) {
        audioEngine.skip(seconds)
    }

    /** Applies an absolute PDF zoom, clamped to 0.8..2.4. */
    fun setZoomTo(value: Float) {
        // Zoom is not written to the store.
        reader?.zoom = value.coerceIn(0.8f, 2.4f)
    }

    /**
     * Seeks within the open book: by time when you're listening, by page for
     * a PDF, by position for an ebook.
     */
    fun seekFraction(value: Float) {
        val session = reader ?: return
        if (session.audio != null) return audioEngine.seek(value)
        val pdf = session.pdf
        if (pdf != null) {
            // Maps 0..1 to a page index, e.g. 100 pages at 0.5 gives (0.5 × 99).toInt() = 49, and
            // 1.0 gives the last page, 99.
            val page = (value.coerceIn(0f, 1f) * (pdf.pageCount - 1)).toInt()
            if (page != session.page) goToPage(page)
        } else if (session.chapters.isNotEmpty()) {
            val (chapter, paragraph) = placeForProgress(session.chapters, value)
            if (chapter != session.chapter || paragraph != session.paragraph) {
                session.chapter = chapter
                session.paragraph = paragraph
                session.anchor++
                scheduleSave()
            }
        }
    }

    /**
     * A book's cover: the disk cache first, otherwise extracted under
     * [coverGate]. `null` means "no cover"; a miss is cached too so it is
     * never extracted again.
     */
    fun loadCover(book: LocalBook): ByteArray? {
        Covers.read(store.dir, book.path)?.let { return it }
        if (Covers.missed(store.dir, book.path)) return null
        // A book that isn't downloaded is only extracted when it is an EPUB;
        // any other is marked as missing.
        if (!book.downloaded && book.format != BookFormat.EPUB) {
            Covers.markMissing(store.dir, book.path)
            return null
        }
        // Waits up to 90 seconds for a slot; on timeout it returns null without marking a miss, so
        // a later call can try again.
        if (!coverGate.tryAcquire(90, TimeUnit.SECONDS)) return null
        try {
            // Re-read in case another call cached it while we waited.
            Covers.read(store.dir, book.path)?.let { return it }
            // Any exception during extraction counts as no cover, and that miss is cached below,
            // so the book is not retried.
            val cover = runCatching { extractCover(book) }.getOrNull()
            if (cover != null) Covers.write(store.dir, book.path, cover)
            else Covers.markMissing(store.dir, book.path)
            return cover
        } finally {
            coverGate.release()
        }
    }

    private fun extractCover(book: LocalBook): ByteArray? {
        val file = File(book.path)
        val sealed = Vault.peek(file)
        if (sealed != null) {
            // Returns before Vault.read, so these files are never read just for a cover.
            if (sealed.format == BookFormat.TXT || sealed.format == BookFormat.MP3) {
                return null
            }
            // The format comes from the sealed file itself, not from book.format.
            val bytes = Vault.read(file)
            return when (sealed.format) {
                BookFormat.EPUB -> {
                    // Stage the bytes in a temp file for epubCover, then shred it.
                    val tmp = File(file.parentFile, "cover-${System.nanoTime()}.bin")
                    try {
                        tmp.writeBytes(bytes)
                        epubCover(tmp)
                    } finally {
                        // Runs even when epubCover throws, so the staged bytes never stay on disk.
                        Vault.shred(tmp)
                    }
                }
                BookFormat.PDF -> PdfBook(bytes, book.title).use { it.thumbnail() }
                BookFormat.TXT, BookFormat.MP3 -> null
            }
        }
        return when (book.format) {
            BookFormat.EPUB -> epubCover(file)
            BookFormat.PDF -> PdfBook(file).use { it.thumbnail() }
            BookFormat.TXT, BookFormat.MP3 -> null
        }
    }

    /** Loads the book off the main thread, then opens it in the reader. */
    private fun openFile(file: File, known: LocalBook?, title: String? = null) {
        scope.launch {
            // Falls back to the known title, then to "Book", when titles are null or blank.
            val pendingTitle = title?.takeIf { it.isNotBlank() }
                ?: known?.title?.takeIf { it.isNotBlank() }
                ?: "Book"
            opening = pendingTitle
            try {
                // The book loads on the IO dispatcher before the current audio and reader are
                // closed, so a failed load leaves the open book as it was.
                val loaded = withContext(Dispatchers.IO) { loadKnownBook(file, known) }
                audioEngine.stop()
                reader?.close()
                val session = ReaderSession(
                    loaded.book, loaded.chapters, loaded.pdf, loaded.audio,
                    loaded.progress.place, loaded.progress.bookmarks,
                )
                reader = session
                loaded.audio?.let { audio ->
                    // Clear the stream state left by a previous track.
                    streaming = false
                    streamProgress = -1f
                    audioEngine.open(audio.file)
                    // The cover loads on the IO dispatcher within scope, so flush cancels it.
                    scope.launch(Dispatchers.IO) { loadCover(session) }
                }
                showChapters = false
                showBookmarks = false
                readerSearch = false
                readerTune = false
                status = null
                touch(session.book.path)
                if (session.pdf != null) {
                    renderPage()
                    indexPdf(session)
                }
            } catch (e: Exception) {
                status = e.message ?: "Could not open this book."
            } finally {
                opening = null
            }
        }
    }

    // ── Render (PDF) ─────────────────────────────────────────────────────────

    /** Re-renders the current PDF page asynchronously; drops stale results by [renderGen]. */
    private fun renderPage() {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        // The page is captured before launching, so a later page change does not alter which page
        // this render draws.
        val page = session.page
        renderGen += 1
        val gen = renderGen
        scope.launch(Dispatchers.IO) {
            // A render that finishes after a newer request has been made is discarded, so a slow
            // render of an old page cannot overwrite a newer image.
            RenderPage(pdf, page, gen, this@AppModel, session)()
        }
    }

    // ── Search ───────────────────────────────────────────────────────────────

    internal fun rebuildHits() {
        val session = reader ?: return
        val text = session.query.trim()
        session.hits = when {
            // Queries shorter than two characters after trimming yield no hits.
            text.length < 2 -> emptyList()
            session.pdf != null -> findPageHits(session.pageTexts, text)
            else -> findTextHits(session.chapters, text)
        }
        // The old index may exceed the new list, so it restarts at the first hit.
        session.hitIndex = 0
    }

    internal fun jumpToHit() {
        val session = reader ?: return
        // Returns when there are no hits or the index is out of range.
        val hit = session.hits.getOrNull(session.hitIndex) ?: return
        if (session.pdf != null) {
            if (session.page != hit.page) {
                session.page = hit.page
                renderPage()
            }
        } else {
            session.chapter = hit.chapter
            session.paragraph = hit.paragraph
            // The anchor changes even when the chapter and paragraph repeat their previous values.
            session.anchor += 1
        }
        scheduleSave()
    }

    internal fun search(source: RemoteSource, text: String, page: Int): RemotePage = when (source) {
        RemoteSource.BOOKBOARD -> Catalog.bookBoard(text, page)
        RemoteSource.GUTENBERG -> Catalog.gutenberg(text, page)
        RemoteSource.ARCHIVE -> Catalog.archive(text, page)
    }

    // ── Progress persistence (debounced) ─────────────────────────────────────

    private fun persistSessionNow() {
        val session = reader ?: return
        updateProgress(session.book.path) {
            it.copy(session.place(), session.marks.toList(), System.currentTimeMillis())
        }
    }

    private fun updateProgress(path: String, block: (Progress) -> Progress) {
        // A path without saved progress starts from a default Progress.
        store.saved = store.saved.copy(progress = store.saved.progress + (path to block(store.saved.progress[path] ?: Progress())))
    }

    private fun scheduleSave() {
        // Each call cancels the pending save, so a burst of changes within 350 ms produces a
        // single write.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(350)
            persistSessionNow()
            store.write()
        }
    }

    private fun touch(path: String) {
        val now = System.currentTimeMillis()
        updateProgress(path) { it.copy(lastOpened = now) }
        books = books.map { if (it.path == path) it.copy(lastOpened = now) else it }
        // localHits is derived from books and must be refreshed after lastOpened changes.
        applyLocalFilter()
    }

    // ── Local catalog ────────────────────────────────────────────────────────

    private fun applyLocalFilter() {
        val text = query.trim()
        localHits = if (text.isEmpty()) {
            books
        } else {
            books.filter {
                it.title.contains(text, ignoreCase = true) ||
                    it.author.contains(text, ignoreCase = true) ||
                    File(it.path).name.contains(text, ignoreCase = true)
            }
        }
    }

    private fun flushExternal() {
        // The list is copied and cleared before opening, so files queued during opening wait for
        // the next flush.
        val files = waitingFiles.toList()
        waitingFiles.clear()
        openWatchedFiles(files)
    }

    /** Waits up to 20 s for enough of a streamed file to start playback; accepts a short file once the stream is done. */
    internal fun waitForAudio(file: File, hold: StreamHold): Boolean {
        // nanoTime is monotonic, so wall-clock changes cannot shorten or extend the wait.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (System.nanoTime() < deadline && !hold.done) {
            // While the stream is still running, playback waits for at least 49,152 bytes.
            if (file.isFile && file.length() >= 49_152L) return true
            Thread.sleep(40)
        }
        // After the stream ends or 20 s pass, any file of at least 2,048 bytes is accepted.
        return file.isFile && file.length() >= 2_048L
    }

    internal fun loadBook(file: File, known: LocalBook?): LoadedBook {
        val info = Vault.peek(file)
        val bytes = if (info != null) Vault.read(file) else null
        // Sealed metadata wins over the known entry, then the file extension; anything else is
        // rejected.
        val format = info?.format ?: known?.format ?: formatOf(file) ?: error("Use an EPUB, PDF, or TXT file.")
        val progress = store.saved.progress[file.absolutePath] ?: Progress()
        val pdf = when {
            format != BookFormat.PDF -> null
            bytes != null -> PdfBook(bytes, info?.title ?: known?.title ?: "Book")
            else -> PdfBook(file)
        }
        val chapters = when (format) {
            BookFormat.EPUB -> if (bytes != null) openEpub(bytes, file.parentFile) else openEpub(file)
            BookFormat.PDF, BookFormat.MP3 -> emptyList()
            BookFormat.TXT -> if (bytes != null) openTxt(bytes, info?.title ?: known?.title ?: "Notes") else openTxt(file)
        }
        val track = if (format == BookFormat.MP3) {
            if (bytes == null) {
                AudioTrack(file, false)
            } else {
                // Sealed audio is decrypted into a temporary file next to the original for playback.
                val temp = File(file.parentFile, "play-${System.nanoTime()}.bin")
                temp.writeBytes(bytes)
                AudioTrack(temp, true)
            }
        } else {
            null
        }
        // Sealed EPUBs skip this metadata read.
        val meta = if (format == BookFormat.EPUB && bytes == null) readEpubMeta(file) else null
        val title = pdf?.title
            ?: info?.title?.takeUnless { it.isBlank() }
            ?: meta?.title?.takeUnless { it.isBlank() }
            ?: known?.title
            ?: file.nameWithoutExtension
        val author = info?.author?.takeUnless { it.isBlank() }
            ?: meta?.author
            ?: known?.author
            ?: ""
        val book = LocalBook(
            file.absolutePath, title, author, format, System.currentTimeMillis(),
            info != null || known?.downloaded == true
        )
        return LoadedBook(book, chapters, pdf, track, progress)
    }

    private fun indexPdf(session: ReaderSession) {
        val pdf = session.pdf ?: return
        session.indexing = true
        scope.launch(Dispatchers.Default) {
            // Hits are recomputed once page texts exist, so a query typed during indexing is
            // applied.
            indexPdf(pdf, session)
        }
    }
}

/**
 * Reads and clears `queue` (one book path per line) while holding a lock on its
 * channel, and returns the listed paths that are existing files.
 *
 * A missing, empty or unreadable queue yields an empty list.
 */
internal fun drainOpenQueue(queue: File): List<File> {
    if (!queue.isFile || queue.length() == 0L) return emptyList()
    val text = runCatching {
        RandomAccessFile(queue, "rw").use { raf ->
            raf.channel.lock().use {
                // Checked again under the lock, because another process may have drained the queue
                // after the unlocked length check above.
                if (raf.length() == 0L) return emptyList()
                val bytes = ByteArray(raf.length().toInt())
                raf.seek(0L)
                raf.readFully(bytes)
                // Truncating before the lock is released means the next drain never sees these
                // paths again.
                raf.setLength(0L)
                String(bytes, Charsets.UTF_8)
            }
        }
    }.getOrDefault("")
    return text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { File(it) }
        .filter { it.isFile }
}

/** Label for a bookmark: the page number for PDFs, otherwise the current chapter title. */
private fun bookmarkLabel(session: ReaderSession): String {
    // page is zero-based, so page 0 shows as "Page 1".
    if (session.pdf != null) return "Page ${session.page + 1}"
    return session.chapters.getOrNull(session.chapter)?.title ?: "Bookmark"
}

/** PDFs compare by page; other books by chapter and paragraph. */
private fun samePlace(a: Place, b: Place, pdf: Boolean): Boolean =
    if (pdf) a.page == b.page
    else a.chapter == b.chapter && a.paragraph == b.paragraph
