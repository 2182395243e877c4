/*
 * Holds an active flag together with a set of news list indexes.
 */
package fi.selbenix.maggio.library.news

internal data class CombinedValues(
  val isActive: Boolean,
  val indexes: Set<NewsListIndex>
)
