/*
 * Loads a file through loadBook, passing along any known local record.
 */
package com.selnotra.bookboard.desktop

import java.io.File

internal fun AppModel.loadKnownBook(file: File, known: LocalBook?): LoadedBook = loadBook(file, known)
