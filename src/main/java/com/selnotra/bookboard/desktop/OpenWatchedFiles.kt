package com.selnotra.bookboard.desktop

import java.io.File

/** Open each of the given files. */
internal fun AppModel.openWatchedFiles(files: List<File>) {
    // Files open in list order; an empty list opens nothing.
    for (file in files) openExternal(file)
}
