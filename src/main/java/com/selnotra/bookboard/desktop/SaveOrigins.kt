package com.selnotra.bookboard.desktop

/** Merge [extra] into the saved origins and write the store. */
internal suspend fun AppModel.saveOrigins(extra: Map<String, String>) {
    // On a key clash, the value from extra replaces the saved one.
    store.saved = store.saved.copy(origins = store.saved.origins + extra)
    store.write()
}
