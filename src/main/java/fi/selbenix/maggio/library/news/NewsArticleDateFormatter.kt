/*
 * Builds the date text for an article, showing only the published date unless the updated date
 * formats differently. When both differ, they are combined through a localized placeholder string.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class NewsArticleDateFormatter(private val dateFormatter: DateFormatter, private val localeContext: LocaleContext) : NewsArticleDateFormatting {
    override fun formatDate(article: NewsArticle): String? {
        val published = dateFormatter.getFormattedDate(article.date)
        val updated = dateFormatter.getFormattedDate(article.updatedDate)

        // The formatted strings are compared rather than the raw dates, so an update that formats
        // to the same text shows only the published date.
        return if (published === null || updated === null || published == updated) {
            published
        } else {
            localeContext.getString(R.string.ui_article_news_updated_data_placeholder, published, updated)
        }
    }
}
