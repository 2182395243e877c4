/*
 * Checked exception with a fixed message, signalling that no auth token was found.
 */
package fi.selbenix.maggio.library.bookshelflist;

public final class AuthenticationNotFoundException extends Exception {
    public static final int $stable = 0;

    public AuthenticationNotFoundException() {
        super("Auth token not found");
    }
}
