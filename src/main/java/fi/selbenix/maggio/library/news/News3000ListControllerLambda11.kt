/*
 * Adapts to an Rx Function: apply passes each value, plus the stored function, to applyMapper.
 */
package fi.selbenix.maggio.library.news

import io.reactivex.functions.Function

class News3000ListControllerLambda11(val function: (Any) -> Any): Function<Any, Any> {
  override fun apply(value: Any) = News3000ListController.applyMapper(value, function)
}
