/*
 * Declares an empty final class with no members in this package.
 */
package fi.selbenix.common.appconfig.n3k;

public final class TypealiasesKt {
}
