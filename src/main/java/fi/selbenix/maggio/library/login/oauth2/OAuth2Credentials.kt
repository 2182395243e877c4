/*
 * Groups the three token kinds, each typed by kind and each possibly absent.
 */
package fi.selbenix.maggio.library.login.oauth2

data class OAuth2Credentials(
    val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
