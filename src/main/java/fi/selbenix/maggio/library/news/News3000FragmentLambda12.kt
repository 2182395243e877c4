/*
 * Adapts combineValues to an untyped two-argument function by casting both arguments.
 */
package fi.selbenix.maggio.library.news

class News3000FragmentLambda12 : (Any?, Any?) -> Any? {
  override fun invoke(active: Any?, combinedIdentifiers: Any?): Any? = News3000Fragment.combineValues(active as Boolean, combinedIdentifiers as Set<NewsListIndex>)
}
