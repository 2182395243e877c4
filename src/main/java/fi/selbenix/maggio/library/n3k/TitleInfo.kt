/*
 * Looks up a title node's values by name for expression evaluation, returning null for any unknown
 * name.
 */
package fi.selbenix.maggio.library.n3k

/**
 * A namespace that provides values to a title/header node
 */
data
class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo,
) : EvaluationNamespace {
    override
    fun get(name: String): Any? = when (name) {
        "title" -> this.title
        "subtitle" -> this.subtitle
        "brandImage" -> this.brandImage
        "type" -> when(this.type) {
            TitleType.COLLECTION -> "collection"
            TitleType.CAROUSEL -> "carousel"
            TitleType.SMALL_LIST_GROUP -> "smallListGroup"
        }
        "articleInfo" -> this.articleInfo
        else -> null
    }
}
