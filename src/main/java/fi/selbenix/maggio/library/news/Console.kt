package fi.selbenix.maggio.library.news

/**
 * The `console` object of the scripts run by [JavaScriptExtras].
 */
interface Console {
    fun log(vararg arguments: Any?)
}
