/*
 * Holds a tapped push article's publisher item ID, found flag and string data.
 */
package fi.selbenix.maggio.library.analytics

data class PushArticleTapInfo(
    val publisherItemId: String,
    val wasFound: Boolean,
    val data: Map<String, String>,
)
