package fi.selbenix.maggio.library.news

/**
 * An object that is pooled and reused, e.g. the item views of the news lists.
 */
interface ReusableObject {
    fun getReuseIdentifier(): String

    fun prepareForReuse()
}
