/*
 * Hands each list, of any element type, to handleList.
 */
package fi.selbenix.maggio.library.news

class News3000ListControllerLambda17: Function1<List<*>, Any> {
  override fun invoke(list: List<*>) = News3000ListController.handleList(list)
}
