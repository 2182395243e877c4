/*
 * Untyped adapter that casts to CombinedValues and returns the result of indexesOfValue.
 */
package fi.selbenix.maggio.library.news

class News3000FragmentLambda16 : (Any?) -> Any? {
  override fun invoke(newsFeedIdentifiersValues: Any?): Any? = News3000Fragment.indexesOfValue(newsFeedIdentifiersValues as CombinedValues)
}
