/*
 * Declares an empty, non-subclassable public class with no fields or methods.
 */
package fi.selbenix.maggio.library.bookshelflist;

public final class ListAPIKt {
}
