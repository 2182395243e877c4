/*
 * Gson model of a feed payload: nullable, loosely typed, mutable article maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    @SerializedName("articles")
    val articles: List<MutableMap<String, Any?>?>?
)
