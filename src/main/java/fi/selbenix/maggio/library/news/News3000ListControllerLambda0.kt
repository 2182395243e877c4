/*
 * Forwards each View it receives to the controller's static handleView.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class News3000ListControllerLambda0: Function1<View, Any> {
  override fun invoke(view: View) = News3000ListController.handleView(view)
}
