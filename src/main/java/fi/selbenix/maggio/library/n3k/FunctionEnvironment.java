/*
 * Gives functions the current locale and whether the user is signed in.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.Locale;

public interface FunctionEnvironment {
    Locale getLocale();

    boolean isSignedIn();
}
