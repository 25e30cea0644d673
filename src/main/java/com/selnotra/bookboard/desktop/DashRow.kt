/*
 * One dashboard shelf. When parseDashboard builds it, a blank title becomes "Books" and the books
 * list is never empty.
 */
package com.selnotra.bookboard.desktop

data class DashRow(val title: String, val books: List<RemoteBook>)
