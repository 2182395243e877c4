package fi.selbenix.maggio.library.news.cache

/**
 * The result of [block], or null when it throws (a missing column, an empty cursor, a failed query).
 */
internal inline fun <T> catchAsNull(block: () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        null
    }
