/*
 * Declares an empty final class with no fields or methods.
 */
package fi.selbenix.editions.internal;

public final class EditionUpdaterKt {
}
