package com.selnotra.bookboard.desktop

/** A Dashboard tab and the shelf category it asks the catalog for. */
enum class DashTab(val category: String) { HOME(""), STUDY("study"), FUN("fun"), NOTES("notes") }
