/*
 * Exposes a possibly null news feed section as an evaluation namespace. "backgroundColor" yields
 * the section's color variants, "name" yields its name, and any other key yields null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsFeedSection

class FeedSectionInfo(private val feedSection: NewsFeedSection?): EvaluationNamespace {
    /**
     * Computed once at construction, so every "backgroundColor" lookup returns the same object; a
     * null section still passes null here.
     */
    private val colorVariants = DisplayColorVariants.fromColorGroup(feedSection?.backgroundColor)
    override fun get(name: String): Any? {
        return when (name) {
            "backgroundColor" -> colorVariants
            "name" -> feedSection?.name
            else -> null
        }
    }
}
