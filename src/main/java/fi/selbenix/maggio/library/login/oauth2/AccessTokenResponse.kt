/*
 * Holds the JSON reply of an OAuth2 token request as Gson fills it, mapping snake_case keys onto
 * tokens typed by kind.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

data class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: OAuth2Token<OAuth2TokenType.Access>,

    @SerializedName("expires_in")
    val expiresIn: Int,

    @SerializedName("id_token")
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,

    @SerializedName("refresh_token")
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
