/*
 * Exposes the controller's articlesForIndexes as a function that turns list indexes into a list of
 * articles.
 */
package fi.selbenix.maggio.library.news

internal class News3000ListControllerClosure9(private val receiver: News3000ListController):
    Function1<Collection<NewsListIndex>, List<NewsArticle>> {
  override fun invoke(indexes: Collection<NewsListIndex>) = receiver.articlesForIndexes(indexes)
}
