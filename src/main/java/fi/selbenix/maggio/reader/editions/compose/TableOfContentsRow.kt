package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.runtime.Composable
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import java.util.UUID

/**
 * One article of the table of contents; a click opens the article's first page.
 */
@Composable
internal fun TableOfContentsRow(
    model: EditionsReaderModel,
    onArticleClick: (pageId: UUID) -> Unit,
    index: Int,
) {
    val article = model.edition.articles[index]
    TableOfContentsItem(article) {
        onArticleClick(article.pagesIds.first())
    }
}
