package fi.selbenix.maggio.library.login.oauth2

/**
 * An OAuth 2.0 Token (e.g., a web API access token, or a JWT)
 * @param Type The token type.
 * @param raw The raw representation of "this" token.
 */
data class OAuth2Token<Type : OAuth2TokenType>(
    val raw: String
)
