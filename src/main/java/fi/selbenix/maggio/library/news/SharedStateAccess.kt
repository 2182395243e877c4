package fi.selbenix.maggio.library.news

/**
 * Access to the app's shared state storage from the scripts run by [JavaScriptExtras].
 */
interface SharedStateAccess {
    fun getString(key: String): String?

    fun setString(key: String, value: String)

    fun removeValue(key: String)

    fun keys(): Array<String>
}
