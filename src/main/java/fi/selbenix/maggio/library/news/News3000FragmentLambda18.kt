/*
 * Untyped adapter that casts both arguments to sets of NewsListIndex before calling mergeIndexes.
 */
package fi.selbenix.maggio.library.news

class News3000FragmentLambda18 : (Any?, Any?) -> Any? {
  override fun invoke(combinedIdentifiers: Any?, feedIndexes: Any?): Any? = News3000Fragment.mergeIndexes(combinedIdentifiers as Set<NewsListIndex>, feedIndexes as Set<NewsListIndex>)
}
