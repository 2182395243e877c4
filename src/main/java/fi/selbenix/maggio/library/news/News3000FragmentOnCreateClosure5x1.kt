/*
 * Suspending callback that ignores the credentials it receives and only starts a feed update on
 * the fragment it holds.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials

internal class News3000FragmentOnCreateClosure5x1(
  private val fragment: News3000Fragment
) : suspend (OAuth2Credentials) -> Unit {
  override suspend fun invoke(credentials: OAuth2Credentials) {
    fragment.startFeedUpdate()
  }
}
