/*
 * Untyped adapter that casts its argument to Optional for onErrorChanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional

class News3000FragmentLambda2 : (Any?) -> Any? {
  override fun invoke(err: Any?): Any? = News3000Fragment.onErrorChanged(err as Optional<*>)
}
