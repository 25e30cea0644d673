package com.selnotra.bookboard.desktop

/** Whether the app may open: still checking, a required update is installing, or open. */
enum class UpdateGate { CHECKING, REQUIRED, OPEN }
