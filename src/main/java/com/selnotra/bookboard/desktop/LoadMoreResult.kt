/*
 * Fetches a later search page, turning any thrown exception into a failed Result.
 */
package com.selnotra.bookboard.desktop

internal fun AppModel.loadMoreResult(source: RemoteSource, text: String, nextPage: Int): Result<RemotePage> =
    runCatching {
        search(source, text, nextPage)
    }
