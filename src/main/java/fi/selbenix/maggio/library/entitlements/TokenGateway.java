/*
 * Read and write access to a single stored token string.
 */
package fi.selbenix.maggio.library.entitlements;

public interface TokenGateway {
    String getToken();

    void setToken(String token);
}
