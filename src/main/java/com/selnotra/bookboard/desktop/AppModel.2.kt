package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel {
    /**
     * A SupervisorJob keeps one failed coroutine (poller, classifier, sign-in check) from
     * cancelling the others.
     */
    private val job = SupervisorJob()
    // Holds the app's parallel cover fetches to 2 at a time.
    private val coverGate = Semaphore(2)
    /**
     * Work launched here without a dispatcher runs on Main, so it can write Compose state
     * directly.
     */
    val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main)

    /**
     * The engine's callback writes straight into the state fields below.
     */
    val audioEngine: AudioEngine = AudioEngine { playing, fraction, elapsed, total, buffering ->
        audioPlaying = playing
        audioFraction = fraction
        audioElapsed = elapsed
        audioTotal = total
        audioBuffering = buffering
    }
    var audioPlaying by mutableStateOf(false)
    var audioFraction by mutableFloatStateOf(0f)
    var audioTime by mutableStateOf("0:00")
    var audioElapsed by mutableStateOf("0:00")
    var audioTotal by mutableStateOf("0:00")
    var audioBuffering by mutableStateOf(false)
    /** Cover bytes for the active audio player card. */
    var audioCoverBytes by mutableStateOf<ByteArray?>(null)
    var streamProgress by mutableFloatStateOf(-1f)
    /** The active book is playing as a stream. */
    var streaming by mutableStateOf(false)

    // ── Persisted prefs ───────────────────────────────────────────────────────
    val store = Store(File(System.getProperty("user.home"), ".bookboard-desktop"))

    var night by mutableStateOf(false); private set
    var fontSize by mutableIntStateOf(18); private set
    var pageTheme by mutableStateOf(PageTheme.PAPER); private set
    var pageFont by mutableStateOf(PageFont.SERIF); private set
    var pageWidth by mutableStateOf(PageWidth.COMFORT); private set
    var pageLeading by mutableStateOf(PageLeading.EASY); private set

    // ── Reader overlays ───────────────────────────────────────────────────────
    var readerSearch by mutableStateOf(false)
    var readerTune by mutableStateOf(false)

    // ── Library / search ──────────────────────────────────────────────────────
    var books by mutableStateOf<List<PlayBook>>(emptyList()); private set
    var query by mutableStateOf(""); private set
    var localHits by mutableStateOf<List<PlayBook>>(emptyList()); private set
    var remote by mutableStateOf<Map<String, ShelfBook>>(emptyMap()); private set
    var searching by mutableStateOf(false); private set

    var scanning by mutableStateOf(false); private set

    var capped by mutableStateOf(false); private set

    var status by mutableStateOf<String?>(null)

    var downloadKey by mutableStateOf<String?>(null); private set
    var downloadTitle by mutableStateOf<String?>(null); private set
    var downloadProgress by mutableStateOf(-1f)

    var opening by mutableStateOf<String?>(null)

    var reader by mutableStateOf<BookCard?>(null); private set

    var pendingRemove by mutableStateOf<BookCard?>(null)
        private set

    var showChapters by mutableStateOf(false)
    var showBookmarks by mutableStateOf(false)

    var searchPulse by mutableIntStateOf(0)
        private set

    var page by mutableStateOf(DeskPage.DASHBOARD)

    var libraryFormat by mutableStateOf<MediaFormat?>(null)

    var detail by mutableStateOf<ShelfBook?>(null)
    var detailInfo by mutableStateOf<BookInfo?>(null)
    var detailLoading by mutableStateOf(false)
    var detailError by mutableStateOf<String?>(null)
    private var detailReturn: DeskPage = DeskPage.DASHBOARD

    var account by mutableStateOf<Account?>(null)
    var loginQr by mutableStateOf<ByteArray?>(null)
    var loginMessage by mutableStateOf<String?>(null)

    var dashTab by mutableStateOf(DashTab.HOME); private set
    var dashRows by mutableStateOf<List<PlayBook>>(emptyList()); private set
    var dashLoading by mutableStateOf(false); private set
    var dashError by mutableStateOf<String?>(null); private set

    var updateGate by mutableStateOf(UpdateGate.CHECKING)
    var updateRelease by mutableStateOf<Release?>(null)
    var updateProgress by mutableStateOf(-1f)
    var updateError by mutableStateOf<String?>(null)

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
                    withContext(Dispatchers.Main) {
                        waitingFiles.addAll(files)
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
                store.addOrigins(extra)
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
                    withContext(Dispatchers.IO) { QrLogin(store.dir).liveAccount() }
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

    private val waitingFiles: MutableList<File> = ArrayList()
}
