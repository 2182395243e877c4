/*
 * Untyped adapter that casts its argument to AsyncProvider before forwarding it to
 * onProviderUpdate.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.AsyncProvider

class News3000FragmentLambda5 : (Any?) -> Any? {
  override fun invoke(ap: Any?): Any? = News3000Fragment.onProviderUpdate(ap as AsyncProvider<*>)
}
