/*
 * Sends one argument to a static handler after casting capture and value to the types that handler
 * needs.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper

// One class serves two callbacks; classId picks which one runs.
class News3000ListControllerLambda19(val classId: Int, val capture: Any?): Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = when (classId) {
    // With id 0, the controller and a List go to handleListUpdate; other ids pass the value first,
    // then the callback.
    0 -> News3000ListController.handleListUpdate(capture as News3000ListController, value as List<*>)
    else -> ProviderActivityLifecycleCurrentValueWrapper.handleValue(value,
        capture as Function1<Any?, Any?>)
  }
}
