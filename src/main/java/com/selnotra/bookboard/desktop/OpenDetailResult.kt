/*
 * Fetches detail info for a remote book directly from the catalog.
 */
package com.selnotra.bookboard.desktop

internal fun openDetailResult(book: RemoteBook): BookInfo = Catalog.bookDetail(book)
