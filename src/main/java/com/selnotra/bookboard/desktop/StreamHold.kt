package com.selnotra.bookboard.desktop

/** Shared state of a download whose file is still being written. */
internal class StreamHold {
    /**
     * Volatile so values set by the writing thread are seen by readers without locking.
     */
    @Volatile var expected = 0L
    // Once marked done it stays done, whatever value is assigned.
    @Volatile var done = false
        set(value) { field = true }
    @Volatile var error: Exception? = null
}
