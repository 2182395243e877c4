/*
 * Casts its argument to CombinedValues and forwards it to isActiveValue.
 */
package fi.selbenix.maggio.library.news

class News3000FragmentLambda14 : (Any?) -> Any? {
  override fun invoke(newsFeedIdentifiersValues: Any?): Any? = News3000Fragment.isActiveValue(newsFeedIdentifiersValues as CombinedValues)
}
