package fi.selbenix.maggio.library.news

/**
 * The synchronous fetch that [JavaScriptRuntimeWrapper] gives its scripts: the response as a JSON string.
 */
interface CustomFetchInterface {
    fun customFetch(urlString: String): String
}
