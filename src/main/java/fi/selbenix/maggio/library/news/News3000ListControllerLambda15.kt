/*
 * Passes each layout pass specification to the controller's static handleLayoutPass and returns
 * its result.
 */
package fi.selbenix.maggio.library.news

class News3000ListControllerLambda15: Function1<News3000ListController.LayoutPassSpecification, Any> {
  override fun invoke(specification: News3000ListController.LayoutPassSpecification) =
      News3000ListController.handleLayoutPass(specification)
}
