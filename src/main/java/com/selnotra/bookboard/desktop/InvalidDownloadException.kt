package com.selnotra.bookboard.desktop

/** A download whose bytes are not a recognizable book file. */
class InvalidDownloadException : IllegalStateException("The download was not a valid book file.")
