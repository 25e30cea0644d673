/*
 * Exposes fetchCover as a CoroutineScope extension, returning bytes or null.
 */
package com.selnotra.bookboard.desktop

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.coverArtBytes(url: String): ByteArray? = fetchCover(url)
