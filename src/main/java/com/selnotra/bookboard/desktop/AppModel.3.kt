package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Each property is backed by Compose snapshot state, so composables that read one recompose when
 * it is assigned.
 */
class AppModel {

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
    var streaming by mutableStateOf(false)

    val store: Store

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
    var pageLeading by mutableStateOf(PageLeading.entries.first())
        private set
    var readerSearch by mutableStateOf(false)
    var readerTune by mutableStateOf(false)

    // --- Library --------------------------------------------------------------
    var books by mutableStateOf<List<LocalBook>>(emptyList())
    var query by mutableStateOf("")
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

    var searchPulse by mutableIntStateOf(0)

    // --- Desk navigation + book details ---------------------------------------
    var page by mutableStateOf(DeskPage.Library)
    var libraryFormat by mutableStateOf(BookFormat.entries.first())
    var detail by mutableStateOf<RemoteBook?>(null)
    var detailInfo by mutableStateOf<BookInfo?>(null)
    var detailLoading by mutableStateOf(false)
    var detailError by mutableStateOf<String?>(null)

    // --- Login ----------------------------------------------------------------
    var account by mutableStateOf<Account?>(null)
    // Sign-in QR code and status message.
    var loginQr by mutableStateOf<String?>(null)
    var loginMessage by mutableStateOf<String?>(null)

    // --- Dashboard -------------------------------------------------------------
    var dashTab by mutableStateOf(DashTab.entries.first())
    var dashRows by mutableStateOf<List<DashRow>>(emptyList())
    var dashLoading by mutableStateOf(false)
    var dashError by mutableStateOf<String?>(null)

    // --- App updates -----------------------------------------------------------
    var updateGate by mutableStateOf(UpdateGate.entries.first())
    var updateRelease by mutableStateOf<RemoteRelease?>(null)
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
}
