package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off the main thread: ask QrLogin whether the stored sign-in is still valid. */
internal suspend fun AppModel.stillSignedIn(): Account? =
    withContext(Dispatchers.IO) { QrLogin(store.dir).stillSignedIn() }
