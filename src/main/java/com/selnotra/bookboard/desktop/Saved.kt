package com.selnotra.bookboard.desktop

/**
 * Everything worth keeping across launches, in one value so it is written to disk as a single file.
 */
data class Saved(
    val folder: String? = null,
    val imports: List<String> = emptyList(),
    val night: Boolean = false,
    val fontSize: Int = 18,
    val hidden: Set<String> = emptySet(),
    val progress: Map<String, Progress> = emptyMap(),
    val meta: Map<String, CachedMeta> = emptyMap(),
    // Reader preferences, stored as names rather than ordinals.
    val pageTheme: String = "PAPER",
    val pageFont: String = "SERIF",
    val pageWidth: String = "COMFORT",
    val pageLeading: String = "EASY",
    val origins: Map<String, String> = emptyMap(),
)
