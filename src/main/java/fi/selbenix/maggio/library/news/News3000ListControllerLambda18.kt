/*
 * Sends one argument to a static handler after casting capture and value to the types that handler
 * needs.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper

// One class serves two callbacks; classId picks which one runs.
class News3000ListControllerLambda18(val classId: Int, val capture: Any?): Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = when (classId) {
    // With id 0, capture must be the controller and value a Set; any other id needs a callback and
    // a Throwable.
    0 -> News3000ListController.handleIndexes(capture as News3000ListController, value as Set<*>)
    else -> ProviderActivityLifecycleCurrentValueWrapper.handleError(capture as Function1<Any?, Any?>,
        value as Throwable)
  }
}
