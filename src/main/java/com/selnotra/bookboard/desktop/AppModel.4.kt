package com.selnotra.bookboard.desktop

import java.awt.Component
import java.io.File
import java.util.concurrent.CancellationException
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(
    private val scope: CoroutineScope,
    val store: Store,
) {
    private var updateJob: Job? = null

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
            val check = withContext(Dispatchers.IO) { fetchUpdateCheck() }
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
                    scope.launch { reportUpdateFraction(fraction) }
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
            val (s, scan) = withContext(Dispatchers.IO) { updateLibrary() }
            // Only the scan metadata is replaced in the saved state.
            store.saved = s.copy(meta = scan.meta)
            books = scan.books
            capped = scan.capped
            applyLocalFilter()
            scanning = false
            scheduleSave()
        }
    }
}
