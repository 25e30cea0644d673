/*
 * Writes one fixed download fraction into the shared model when invoked.
 */
package com.selnotra.bookboard.desktop

class ApplyDownloadProgress(
    private val appModel: AppModel,
    private val fraction: Float,
) {
    operator fun invoke() {
        appModel.downloadProgress = fraction
    }
}
