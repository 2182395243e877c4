/*
 * Maps a tab identifier to a Tab, and only "front_page" is recognised.
 */
@file:JvmName("BooksConfigKt")

package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.Tab

fun tabFromIdentifier(tabIdentifier: String): Tab? = when(tabIdentifier) {
    "front_page" -> Tab.FEATURED
    else -> null
}
