package com.selnotra.bookboard.desktop

// Directories the vault moved are reported old -> new; every hidden/progress/meta
// key that pointed at an old directory is rewritten to match before scanning.
class RefreshScan(private val appModel: AppModel) {
    operator fun invoke(): Pair<Saved, Scan> {
        // Adopting runs first, so the directory scanned below already reflects any moves.
        val moved = Vault.adopt(appModel.store.dir)
        var saved = appModel.store.saved
        // With no moves the stored value is scanned unchanged; if two old keys map to one new key,
        // the later entry wins.
        if (moved.isNotEmpty()) {
            saved = saved.copy(
                hidden = saved.hidden.map { moved[it] ?: it }.toSet(),
                progress = saved.progress.mapKeys { moved[it.key] ?: it.key },
                meta = saved.meta.mapKeys { moved[it.key] ?: it.key },
            )
        }
        return saved to scanBooks(saved, Vault.directory(appModel.store.dir))
    }
}
