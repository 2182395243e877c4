package fi.selbenix.maggio.library.books

import fi.selbenix.maggio.library.editions.EditionsTokenProvider

/**
 * The books library gets the same token as the editions: the user's entitlements token.
 */
typealias BooksTokenProvider = EditionsTokenProvider
