package fi.selbenix.maggio.library.login.oauth2

/**
 * OAuth 2 PKCE code verifier helper class.
 * @param value Code verifier string. The challenge is derived from it.
 */
internal data class CodeVerifier(
    val value: String = generateCodeVerifier(),
) {
    val challenge = generateCodeChallenge(value)
}
