package com.selnotra.bookboard.desktop

import kotlinx.coroutines.coroutineScope

internal suspend fun loadDashboardResult(tab: DashTab): Result<List<DashRow>> =
    runCatching {
        // Any exception here or from an extra fails the whole Result, not just that part.
        val main = Catalog.dashboard(tab.category)
        val extras = coroutineScope { loadShelves(tab) }
        // Fail only when neither the main rows nor any extra row could be loaded.
        if (main.isEmpty() && extras.all { it == null }) error("Dashboard could not load.")
        main + extras.filterNotNull()
    }
