/*
 * Declares an empty final class with no fields or methods.
 */
package fi.selbenix.maggio.library.n3k;

public final class AnchorKt {
}
