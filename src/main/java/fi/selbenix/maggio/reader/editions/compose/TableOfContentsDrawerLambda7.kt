/*
 * Exposes tableOfContentsDrawerLambda7() as a Function0 object; each invoke calls it afresh.
 */
package fi.selbenix.maggio.reader.editions.compose

class TableOfContentsDrawerLambda7 : Function0<Any> {
  override fun invoke(): Any = tableOfContentsDrawerLambda7()
}
