/*
 * Adapts a three-argument callback: the display info, feed and update parameters go to the static
 * handleUpdate, with the captured controller first.
 */
package fi.selbenix.maggio.library.news

class News3000ListControllerLambda7(val controller: News3000ListController):
    Function3<News3000ListController.DisplayInfo, NewsFeed, News3000ListController.UpdateParameters, Any> {
  override fun invoke(info: News3000ListController.DisplayInfo, feed: NewsFeed,
      parameters: News3000ListController.UpdateParameters) = News3000ListController.handleUpdate(controller,
      info, feed, parameters)
}
