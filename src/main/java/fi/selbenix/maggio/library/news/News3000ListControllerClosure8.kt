/*
 * Wraps the controller's visibleIndexesOnRows as a function from row numbers to indexes.
 */
package fi.selbenix.maggio.library.news

internal class News3000ListControllerClosure8(private val receiver: News3000ListController):
    Function1<Set<Int>, Set<NewsListIndex>> {
  override fun invoke(rows: Set<Int>) = receiver.visibleIndexesOnRows(rows)
}
