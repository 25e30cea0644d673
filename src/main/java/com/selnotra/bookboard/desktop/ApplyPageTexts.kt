package com.selnotra.bookboard.desktop

/** Install indexed page texts and, if a search is open, rebuild the hits and jump to
 * one. Skipped if the reader has since moved on to another session. */
internal suspend fun AppModel.applyPageTexts(session: ReaderSession, texts: List<String>) {
    // Identity check: if the reader switched sessions while indexing ran, these texts are dropped.
    if (reader !== session) return
    session.pageTexts = texts                   // one update for all pages
    session.indexing = false
    // Hits can only be rebuilt once texts exist.
    if (session.query.isNotBlank()) { rebuildHits(); jumpToHit() }
}
