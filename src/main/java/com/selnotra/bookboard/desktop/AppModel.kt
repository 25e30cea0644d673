package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class AppModel {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     * Cancelling this job stops everything launched in scope.
     */
    private val job: CompletableJob = SupervisorJob()

    /** Limits how many covers are fetched at once. */
    private val coverGate = Semaphore(4)

    /**
     * Launches run on the main thread unless they switch dispatcher, so Compose state written from
     * them stays on the UI thread.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)

    val audioEngine = AudioEngine()

    var audioPlaying by mutableStateOf(false)

    var audioFraction by mutableFloatStateOf(0f)

    var audioTime by mutableStateOf(0f)

    var audioElapsed by mutableStateOf(0f)

    var audioTotal by mutableStateOf(0f)

    var audioBuffering by mutableStateOf(false)

    /** Cover of the now-playing track. */
    var audioCoverBytes by mutableStateOf<ByteArray?>(null)

    var streamProgress by mutableFloatStateOf(1f)

    var streaming by mutableStateOf(false)

    /** The file of the now-playing track. */
    private var livePlay: File? = null

    private var streamHold: StreamHold? = null

    val store = Store()

    var night by mutableStateOf(false)

    var fontSize by mutableIntStateOf(18)

    var pageTheme by mutableStateOf(0)

    var pageFont by mutableStateOf(0)

    var pageWidth by mutableStateOf(2)

    var pageLeading by mutableStateOf(1)

    var readerSearch by mutableStateOf("")

    /** The reader's open popover. */
    var readerTune by mutableStateOf(0)

    /**
     * Compose sees a change only when a new list is assigned, never when elements change in place.
     */
    var books by mutableStateOf<List<Book>>(emptyList())

    var query by mutableStateOf("")

    var localHits by mutableStateOf<List<Book>>(emptyList())

    var remote by mutableStateOf(false)

    var searching by mutableStateOf(false)

    var scanning by mutableStateOf(false)

    var capped by mutableStateOf(false)

    var status by mutableStateOf("Searching…")

    var downloadKey by mutableStateOf("")

    var downloadTitle by mutableStateOf("")

    var downloadProgress by mutableStateOf(-1f)

    var opening by mutableStateOf(false)

    var reader by mutableStateOf<Book?>(null)

    var pendingRemove by mutableStateOf<File?>(null)

    var showChapters by mutableStateOf(false)

    var showBookmarks by mutableStateOf(false)

    /** Bumped to focus the search field. */
    var searchPulse by mutableIntStateOf(0)

    var page by mutableStateOf(DeskPage.Search)

    /** Which format the library shows. */
    var libraryFormat by mutableStateOf("")

    /** The book open in Details. */
    var detail by mutableStateOf<BookInfo?>(null)

    var detailInfo by mutableStateOf<Book?>(null)

    var detailLoading by mutableStateOf(false)

    var detailError by mutableStateOf<String?>(null)

    /** The page to return to when details close. */
    private var detailReturn: DeskPage = DeskPage.Search

    private var detailJob: Job? = null

    /** The account profile, absent when signed out. */
    var account by mutableStateOf<Me?>(null)

    /** A live login QR, absent otherwise. */
    var loginQr by mutableStateOf<LoginQr?>(null)

    /** The last sign-in outcome. */
    var loginMessage by mutableStateOf("")

    /** The Dashboard tab and the rows it shows. */
    var dashTab by mutableStateOf(0)

    /**
     * Rows differ in type from tab to tab, so readers must check each element's type before use.
     */
    var dashRows by mutableStateOf<List<Any>>(emptyList())

    var dashLoading by mutableStateOf(false)

    /** A failed dashboard load. */
    var dashError by mutableStateOf<String?>(null)

    var updateGate by mutableStateOf(false)

    /** The release to install. */
    var updateRelease by mutableStateOf<Release?>(null)

    /** Install progress. */
    var updateProgress by mutableStateOf(-1f)

    var updateError by mutableStateOf<String?>(null)

    private var updateJob: Job? = null

    private var searchJob: Job? = null

    private var loginJob: Job? = null

    private var dashJob: Job? = null

    private var saveJob: Job? = null

    /** Counts reader renders. */
    var renderGen = 0

    /** Run once a login completes. */
    private var afterLogin: (() -> Unit)? = null

    /** Files waiting to be added. */
    private val waitingFiles = mutableListOf<File>()
}
