/*
 * Sends one argument to a static handler after casting capture and value to the types that handler
 * needs.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper

// One class serves two callbacks; classId picks which one runs.
class News3000ListControllerLambda20(val classId: Int, val capture: Any?): Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = when (classId) {
    // With id 0, the controller and Unit go to handleUnit; other ids pass a callback and an
    // Optional to handleOptional.
    0 -> News3000ListController.handleUnit(capture as News3000ListController, value as Unit)
    else -> ProviderSingleOptionalWrapper.handleOptional(capture as Function1<Any?, Any?>,
        value as Optional<*>)
  }
}
