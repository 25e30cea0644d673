package com.selnotra.bookboard.desktop

import com.selnotra.bookboard.stubs.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** A fresh home folder, so each model keeps its store in its own `~/.bookboard-desktop`. */
fun freshHome(): File = Files.createTempDirectory("bb-home").toFile().also { System.setProperty("user.home", it.path) }

/**
 * An AppModel as `main` makes it, with its store under a fresh home folder. The servers' stand-in starts first: the
 * JVM reads its trust store at the first HTTPS request, which the model's start makes.
 */
fun newModel(home: File = freshHome()): AppModel {
    StubServer.ensureStarted()
    System.setProperty("user.home", home.path)
    return onMain { AppModel() }
}

/** Runs [block] on the UI thread, where the model's state is written. */
fun <T> onMain(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

/** Polls [condition] on the UI thread until it holds, failing after [seconds]. */
fun waitUntil(seconds: Int = 20, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.nanoTime() + seconds * 1_000_000_000L
    while (System.nanoTime() < deadline) {
        if (onMain(condition)) return
        Thread.sleep(50)
    }
    throw AssertionError("Timed out waiting for $what")
}
