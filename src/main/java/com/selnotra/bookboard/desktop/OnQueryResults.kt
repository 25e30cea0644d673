/*
 * Searches page one and pairs the source with its success or failure.
 */
package com.selnotra.bookboard.desktop

internal fun AppModel.onQueryResult(source: RemoteSource, text: String): Pair<RemoteSource, Result<RemotePage>> =
    source to runCatching { search(source, text, 1) }
