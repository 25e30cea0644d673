/*
 * Holds a page as a numeric code, a body string and an optional location.
 */
package com.selnotra.bookboard.desktop

internal data class Page(val code: Int, val body: String, val location: String?)
