package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

private data class ArticlesDocument(
    @SerializedName("articles")
    val articles: List<Map<String, Any>>?
)
