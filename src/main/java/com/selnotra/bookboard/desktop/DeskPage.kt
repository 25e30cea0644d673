package com.selnotra.bookboard.desktop

/** The pages of the main window. */
enum class DeskPage { LIBRARY, SEARCH, DASHBOARD, ACCOUNT, LOGIN }
