/*
 * Hands each Boolean to the controller's static handleBoolean and returns its result.
 */
package fi.selbenix.maggio.library.news

class News3000ListControllerLambda1: Function1<Boolean, Any> {
  override fun invoke(value: Boolean) = News3000ListController.handleBoolean(value)
}
