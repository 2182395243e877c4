/*
 * Defines a singleton marker with a private constructor, reached through INSTANCE.
 */
package fi.selbenix.maggio.library.n3k;

public final class IgnoreTap {
    public static final int $stable = 0;

    public static final IgnoreTap INSTANCE = new IgnoreTap();

    private IgnoreTap() {
    }
}
