package fi.selbenix.maggio.library.news

/**
 * Makes new UUID strings for the scripts run by [JavaScriptExtras].
 */
interface UUIDFactory {
    fun make(): String
}
