package com.selnotra.bookboard.desktop

/** A published release of the app. */
data class RemoteRelease(
    val version: String,
    private val notes: String,
    val url: String,
    val sha256: String,
)
