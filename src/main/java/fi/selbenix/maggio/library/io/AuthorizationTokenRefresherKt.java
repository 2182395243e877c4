/*
 * Holds private constants: a refreshed-token key and a refresh endpoint base whose query ends in
 * an identifier parameter.
 */
package fi.selbenix.maggio.library.io;

public final class AuthorizationTokenRefresherKt {
    private static final String REFRESHED_TOKEN_KEY = "refreshed_token";

    private static final String TOKEN_REFRESH_END_POINT_TEMPLATE =
            "https://appdata.publisher.example/auth/v1/refreshtoken?identifier=";
}
