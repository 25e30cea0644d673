/*
 * Signals a file too large to save, as an IllegalStateException.
 */
package com.selnotra.bookboard.desktop

class TooLargeException : IllegalStateException("This file is too large to save.")
