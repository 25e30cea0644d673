package com.selnotra.bookboard.desktop

/** Run the update check. */
internal suspend fun checkUpdateResult() = Updates.check()
